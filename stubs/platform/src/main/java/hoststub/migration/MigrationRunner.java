package hoststub.migration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.matrixone.datamigration.mt.IDataMigration;
import com.matrixone.datamigration.mt.IDataMigrationProcessor;
import com.matrixone.datamigration.mt.MTParameters;
import com.matrixone.datamigration.mt.MTReporting;

import hoststub.Kernel;
import matrix.db.Context;

/**
 * Stands in for the host platform's data-migration framework run: makes the migration plug-in by class name,
 * calls init, createObjectIterator, createObjectProcessor and the processor's init, then process for each batch,
 * then the processor's and the plug-in's close. It runs on the stand-in kernel, seeded by the script of the
 * {@code hoststub.seed} setting, as the person of {@code hoststub.user} (default {@code creator}).
 * Usage: {@code MigrationRunner <migration class> [argument...]}.
 */
public final class MigrationRunner {

    static final int BATCH = 100;

    private MigrationRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: MigrationRunner <migration class> [argument...]");
            System.exit(2);
        }
        String user = System.getProperty("hoststub.user", "creator");
        Context ctx = new Context("");
        ctx.setUser(user);
        ctx.setPassword(Kernel.get().person(user).password);
        ctx.connect();
        int count = run(ctx, args[0], Arrays.copyOfRange(args, 1, args.length));
        System.out.println(args[0] + ": " + count + " objects processed");
    }

    /** Runs the migration on a connected context; answers the number of objects handed to the processor. */
    @SuppressWarnings("unchecked")
    public static int run(Context ctx, String className, String... args) throws Exception {
        Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        IDataMigration<Object> migration = (IDataMigration<Object>) cls.getDeclaredConstructor().newInstance();
        migration.init(ctx, new MTParameters(), args);
        Iterator<Object> objects = migration.createObjectIterator(ctx);
        IDataMigrationProcessor<Object> processor = migration.createObjectProcessor();
        processor.init(ctx);
        int count = 0;
        List<Object> batch = new ArrayList<>();
        while (objects.hasNext()) {
            batch.add(objects.next());
            if (batch.size() == BATCH || !objects.hasNext()) {
                processor.process(ctx, batch);
                count += batch.size();
                batch = new ArrayList<>();
            }
        }
        processor.close(ctx);
        migration.close(ctx, new MTReporting());
        return count;
    }
}

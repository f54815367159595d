package com.lanvebex.system_cockpit.accessor.enovia.util.json;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serializer/deserializer for Java objects encoded in JSON.
 * 
 * @see JsonSerializer
 * 
 * Provides methods for serializing POJO to JSON and back to POJO; handles
 * recursive references and object graphs that have cycles. May be extended to
 * implement custom object serialization/deserialization, see "reference"
 * methods.
 */
public class JsonObjectSerializer {
	/**
	 * Key that carries the runtime class name. The writer emits it only when the runtime class
	 * differs from the declared one. The reader accepts it before the first field of an object.
	 */
	public static final String CLASS_ATTR = "class";

	public static final String EXC_MSG_MARSHALLING_ERROR = "Object marshalling error";

    /**
     * Set if all object fields shall be serialized, including the one with
     * the null value; default is true.
     */
    public boolean serializeNulls = true;

    /**
     * Set if unknown JSON fields shall be ignored; default is false.
     */
    public boolean ignoreUnknownFields = false;

    // mapping between Java Classes and constructors

    protected static Map<Class<?>, Constructor<?>> constructorMap = new ConcurrentHashMap<Class<?>, Constructor<?>>();

    // mapping between Java Classes and Fields
    
    protected static Map<Class<?>, Map<String, Field>> fieldsMap = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

    // for cycle resolving (deserialization)
    
    protected List<Object> readObjects = new ArrayList<Object>();

    // for cycle resolving (serialization)

    protected Map<Object, Integer> writtenObjects = new IdentityHashMap<Object, Integer>();

    // class loader used for resolving classes by names

    protected ClassLoader classLoader;

    // Constructors
    

    /**
     * Constructs JSON object serializer that uses class loader of itself for
     * resolving classes by names; it's all right for normal use cases.
     */
    public JsonObjectSerializer() {
        classLoader = getClass().getClassLoader();
    }

    /**
     * Constructs JSON object serializer with provided class loader for
     * resolving classes by names (used to resolve class names read from the
     * "class" field).
     */
    public JsonObjectSerializer(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Cleans serializer state so it may be safely reused for
     * another serialization stream.
     */
    public void clear() {
        // Back-references are positions in these lists. Without clearing, an object written in an
        // earlier stream would be emitted as a number here.
        readObjects.clear();
        writtenObjects.clear();
    }

    /*
     * Utility methods for situations when it is not necessary 
     * to use JsonSerializer and JsonObjectSerializer explicitly.
     */
    
    /**
     * <pre>
     * Reads JSON object tree from given <code>reader</code> with expect of type
     * <code>type</code>; may be used for example to read particular object(s)
     * in a stream (or to analyze the stream and initialize members in
     * impersonal way); for example
     * 
     * JsonSerializer serializer = new JsonSerializer(new StringReader(myJsonString));
     * JsonObjectSerializer objectSerializer = new JsonObjectSerializer();
     * 
     * serializer.nextEvent(); // read array_start event (i.e. '[' event)
     * MyClass value = (MyClass)objectSerializer.read((Type)MyClass.class, serializer);
     * </pre>
     * 
     * @return deserialized object
     */
    public Object read(Type type, JsonReader itemReader) throws JsonException, IOException {
        return readJavaValue(itemReader.nextEvent(), type, itemReader);
    }

    /**
     * <pre>
     * Deserializes the Java object graph of the given type from the provided 
     * JSON-encoded <code>source</code>; e.g. for POJO POJO:
     * 
     * String string = ... // get it from somewhere
     * POJO pojoObject=fromJsonString(POJO.class,string);
     * </pre>
     * 
     * @return deserialized object
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(Class<T> clazz, String source) throws JsonException, IOException {
        StringReader reader = new StringReader(source);
        JsonSerializer itemReader = new JsonSerializer(reader);
        JsonObjectSerializer serializer = new JsonObjectSerializer();
        // A fresh serializer per call means no cycle state is shared between calls.
        return (T) serializer.read(clazz, itemReader);
    }
    
    /**
     * <pre>
     * Reads JSON object tree from given <code>reader</code> with expect of type
     * <code>type</code>; may be used for example to read particular object(s)
     * in a stream (or to analyze the stream and initialize members in
     * impersonal way); for example
     * 
     * JsonSerializer serializer = new JsonSerializer(new StringReader(myJsonString));
     * JsonObjectSerializer objectSerializer = new JsonObjectSerializer();
     * 
     * serializer.nextEvent(); // read array_start event (i.e. '[' event)
     * MyClass value = objectSerializer.read(MyClass.class, serializer);
     * </pre>
     * 
     * @return deserialized object
     */
    @SuppressWarnings("unchecked")
	public <T> T read(Class<T> clazz, JsonReader itemReader) throws JsonException, IOException {
        return (T) readJavaValue(itemReader.nextEvent(), clazz, itemReader);
    }

    /**
     * Reads JSON object tree from given <code>itemReader</code> with expect of type
     * <code>type</code>; may be used for example to read particular object(s)
     * in a stream (or to analyze the stream and initialize members in
     * impersonal way).
     * 
     * @return deserialized object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Object readJavaValue(JsonEvent event, Type type, JsonReader itemReader) throws JsonException, IOException {
    	switch(event) {
    	case STRING: {
    		String value = itemReader.getCurrentValue();
    		// An exact match is needed: a String target returns the text, and only Class targets
    		// resolve it as a class name.
    		if (type==String.class)
    			return value;
    		else if (type==Class.class || (type instanceof ParameterizedType && JavaTyping.classForType(type)==Class.class))
    			try {
    				// The class is initialized here, unlike readObjectClass, which loads it
    				// without initializing.
    				return Class.forName(value, true, classLoader);
    			} catch(ClassNotFoundException ex) {
    				throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR + " " + ex.toString());
    			}
    		else {
    			Class<?> clazz=JavaTyping.classForType(type);
    			if (clazz.isEnum())
    				return Enum.valueOf((Class<Enum>)clazz,value);
    			else if (clazz.isArray() && clazz.getComponentType()==Byte.TYPE) //e.g. byte[]
    				return value.getBytes("ISO-8859-1");

    			// Any other target is built from the text by getObjectForReference.
    			return getObjectForReference(value, clazz, itemReader);
    		}
    	}
    	case NUMBER: {
    		String value = itemReader.getCurrentValue();
    		// Primitive and boxed targets are parsed from the literal text. Other declared types
    		// treat the number as a back-reference.
    		if (type==Integer.TYPE || type==Integer.class)
    			return new Integer(value);
    		else if (type==Double.TYPE || type==Double.class)
    			return new Double(value);
    		else if (type==Float.TYPE || type==Float.class)
    			return new Float(value);
    		else if (type==Byte.TYPE || type==Byte.class)
    			return new Byte(value);
    		else if (type==Short.TYPE || type==Short.class)
    			return new Short(value);
    		else if (type==Long.TYPE || type==Long.class)
    			return new Long(value);
    		else if (type==Object.class)
    			return JsonBasicObjectSerializer.readJavaValue(event, itemReader);
			else {
	    		// treat it as reference
	    		int i=Integer.parseInt(value);
	    		// The number counts back from the newest object read. Example: with 5 objects
	    		// read, 0 yields the last one and 4 the first. This works only while objects are
	    		// registered in the same order the writer registered them.
	    		return readObjects.get(readObjects.size() - 1 - i);
			}
    	}    	
		case LITERAL:
			// Only the first char is inspected: 't' is true, 'f' is false, and anything else,
			// including "null", gives null.
			char ch = itemReader.getCurrentValue().charAt(0);
			switch(ch) {
			case 't'://true
				return Boolean.TRUE;
			case 'f'://false
				return Boolean.FALSE;
			default:
				return null;
			}
    	case ARRAY_START: { // [
    		Class<?> clazz=JavaTyping.classForType(type);
    		if (Collection.class.isAssignableFrom(clazz)) {
    			// try to create instance of a collection
    			Collection<Object> collection = createCollection(clazz,itemReader);

    			// extract type of collection elements
    			Type innerType = getCollectionElementType(type);

    			while(true) {
        			event = itemReader.nextEvent();
        			if (event==JsonEvent.ARRAY_END)// ]
        				break;
    				// Elements are read with the declared element type. A null innerType means the
    				// collection type has no generic parameter to read it from.
    				collection.add(readJavaValue(event,innerType,itemReader));    				
    			} 
    			return collection;
    		} else if (clazz.isArray()) {
    			Class<?> componentClass = clazz.getComponentType();
				// Starts at capacity 10 and doubles when full. Example: 25 elements grow the array
				// 10 -> 20 -> 40, which is then trimmed to 25.
				Object array=Array.newInstance(componentClass, 10);
    			int count=0;
    			while(true) {
        			event = itemReader.nextEvent();
        			if (event==JsonEvent.ARRAY_END) // ]
        				break;
    				if (count==Array.getLength(array)) {
    					Object newarray=Array.newInstance(componentClass, 2*count);
    					System.arraycopy(array, 0, newarray, 0, count);
    					array=newarray;
    				}
    				Array.set(array, count, readJavaValue(event,componentClass,itemReader));
    				count++;
    			} 
    			// Trimmed so the result length equals the element count; "[]" yields a zero-length
    			// array.
    			if (count!=Array.getLength(array)) {
					Object newarray=Array.newInstance(componentClass, count);
    				System.arraycopy(array, 0, newarray, 0, count);
    				array=newarray;    				
    			}
    			return array;
    		} else if (clazz==Object.class)
    			return  JsonBasicObjectSerializer.readJavaValue(event, itemReader);
    		else
        		throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR);
    	}
		case OBJECT_START: { // {
    		Class<?> clazz=JavaTyping.classForType(type);
			// Only a parameterized Map is read as a map. Keys stay Strings, and the result is
			// always a HashMap whatever Map class was declared.
			if (Map.class.isAssignableFrom(clazz) && type instanceof ParameterizedType) {
				// Index 1 is the value type of Map<K,V>.
				Type valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
				Map<String, Object> map = new HashMap<String, Object>();
				while(true) {
        			event = itemReader.nextEvent();
        			if (event==JsonEvent.OBJECT_END)
        				break;
        			else if (event==JsonEvent.OBJECT_KEY) {
        				String name=itemReader.getCurrentValue();			
        				event = itemReader.nextEvent(); // get value
        				map.put(name, readJavaValue(event, valueType, itemReader));
        			}
        			else
        				throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR + "; internal error 1");
				} 
				return map;				
			} else if (clazz==Object.class) {
				// An object written for an Object type with its class attribute first is read as
				// that class; any other object is read as a generic map.
				event = itemReader.nextEvent();
				// The first key has to be consumed to check for the class attribute. So the class
				// name is honored only when it is the first key.
				if (event==JsonEvent.OBJECT_KEY && CLASS_ATTR.equals(itemReader.getCurrentValue()))
					return readJavaValue(JsonEvent.OBJECT_START, readObjectClass(clazz, itemReader), itemReader);
				Map<Object, Object> map = new LinkedHashMap<Object, Object>();
				if (event==JsonEvent.OBJECT_KEY) {
					// The first key is already consumed, so its value is read here. The remaining
					// entries are then merged in insertion order.
					map.put(itemReader.getCurrentValue(), JsonBasicObjectSerializer.read(itemReader));
					map.putAll((Map<Object, Object>) JsonBasicObjectSerializer.readJavaValue(JsonEvent.OBJECT_START, itemReader));
				}
				return map;
			} else
				try {
					Object object=null;
				    Class<?> objectClass = clazz;
					while(true) {
	        			event = itemReader.nextEvent();
	        			if (event==JsonEvent.OBJECT_END)
	        				break;
	        			else if (event==JsonEvent.OBJECT_KEY) {
		        			String name=itemReader.getCurrentValue();
		        			if (CLASS_ATTR.equals(name)) {
		        				// The object is created at the first real field. So a class
		        				// attribute after any field no longer changes the instance type.
		        				objectClass=readObjectClass(clazz, itemReader);
		        				continue;
		        			}
		        			if (object==null)
		        				object = createObject(objectClass);
		        			
		        			// Field maps are cached per class in a static map shared by all
		        			// serializer instances.
		        			Map<String,Field> mappedFields=fieldsMap.get(objectClass);
		        			if (mappedFields==null)
		        				mappedFields=fetchFields(objectClass);
			    			Field field = mappedFields.get(name);
			    			if (field==null)
			    				handleMissingObjectField(objectClass, object, name, itemReader);
			    			else {
			    				// The field's generic type is resolved against the concrete class
			    				// before reading. The call pulls the value's own event from the
			    				// stream.
			    				Object value = read(JavaTyping.resolveType(field.getGenericType(), objectClass), itemReader);
			    				field.set(object, value);
			    			}
	        			}
	        			else
	        				throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR + "; internal error 2");
					} 
		            // An empty "{}" still creates and registers an instance, keeping
		            // back-reference numbering aligned with the writer.
		            if (object==null)
		            	object = createObject(objectClass);
		            return object;
				} catch(JsonException ex) {
					// JsonExceptions already carry location info and pass through unchanged.
					// Reflection errors are wrapped with the location.
					throw ex;
				} catch(Exception ex) {
					throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR + "; "+ex.getMessage());
				}
    		}
        default:
    		throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR + "; internal error 3");    		            
    	}
    }
    
    /**
     * Reads the value of the "class" attribute and resolves it to a class
     * that is assignable to the expected class.
     */
    private Class<?> readObjectClass(Class<?> expectedClass, JsonReader itemReader) throws JsonException, IOException {
    	// The class attribute value must be a JSON string.
    	if (itemReader.nextEvent()!=JsonEvent.STRING)
    		throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR);
    	String className=itemReader.getCurrentValue();
    	Class<?> objectClass;
    	try {
    		// Loaded without initializing the class. The subtype check below runs before any
    		// instance is made.
    		objectClass=Class.forName(className, false, classLoader);
    	} catch(ClassNotFoundException ex) {
    		throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR + " " + ex.toString());
    	}
    	if (!expectedClass.isAssignableFrom(objectClass))
    		throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR + "; class " + className + " is not a subtype of " + expectedClass.getName());
    	return objectClass;
    }

    /**
     * Returns type of elements of provided collection type (argument should be
     * based on generic Collection).
     */
    protected Type getCollectionElementType(Type type) {
        // Parameterized types give argument 0 directly. Otherwise the generic superclass chain is
        // walked, returning null once a class has no superclass, such as Object or an interface.
        if (type instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType)type;
            Type[] actArgs = pType.getActualTypeArguments();
            return actArgs[0];
        } else {
        	Class<?> dclass=JavaTyping.classForType(type);
        	Type stype = dclass.getGenericSuperclass();
            if (stype==null)
            	return null;
            else
            	return getCollectionElementType(stype);
        }
    }
    
    /**
     * Creates a collection for the provided class; for interface or abstract
     * types a List or Set implementation is used.
     */
    @SuppressWarnings("unchecked")
	protected Collection<Object> createCollection(Class<?> clazz, JsonReader itemReader) throws JsonException {
        Collection<Object> collection = null;
    	int mod = clazz.getModifiers();
    	// Concrete classes are instantiated through their nullary constructor. Interfaces and
    	// abstract classes fall through to a default.
    	if (!Modifier.isInterface(mod) && !Modifier.isAbstract(mod)) {
    		try {
                collection = (Collection)clazz.newInstance();
            } catch(InstantiationException | IllegalAccessException ex) {
            	throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR + " " + ex.toString());
            }
    	}

        if (collection == null) {
            // List and other collection types get an ArrayList, and Set gets a HashSet, which does
            // not keep element order.
            if (List.class.isAssignableFrom(clazz))
                collection = new ArrayList<Object>();
            else if (Set.class.isAssignableFrom(clazz))
            	collection = new HashSet<Object>();
            else
                collection=new ArrayList<Object>();
        }
        return collection;
    }

    /*
     * Processing of object references
     */
    
	/**
     * Resolves an object of type clazz from its String reference using a
     * constructor that takes a single String; returns the reference itself
     * when there is no such constructor.
     * 
     * @throws JsonException 
     */
    protected Object getObjectForReference(String reference, Class<?> clazz, JsonReader itemReader) throws JsonException {
        try {
			// Only a public constructor taking one String qualifies.
			Constructor<?> constructor = clazz.getConstructor(String.class);
			return constructor.newInstance(reference);
		} catch(NoSuchMethodException ex) {
        	// Without such a constructor the raw String is returned even though it is not of type
        	// clazz.
        	return reference;
		} catch(Exception ex) {
			throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR + " " + ex.toString());
        }
    }

    /**
     * Creates instance of the given class; it's constructor will be fetched by
     * reflection.
     */
    @SuppressWarnings("rawtypes")
    protected Object createObject(Class<?> clazz) throws NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
    	// The constructor cache is static and shared by all instances.
    	Constructor constructor = constructorMap.get(clazz);
        if (constructor == null)
            constructor = fetchConstructor(clazz);

        Object object = constructor.newInstance();
        // for cycle resolving
        readObjects.add(object);
        return object;
    }

    /**
     * Called when field read from the object serialization is
     * not found in the object Java class; can be used for subclassing,
     * e.g. overriding method may skip the field or just put its value
     * to a hash map.
     * 
     * @param object object from which the field should be set
     * @param fname field name that is not found in the object class
     * @throws JsonException 
     */
    protected void handleMissingObjectField(Class<?> objectClass, Object object, String fname, JsonReader itemReader) throws IOException {
    	// The unknown field's value is consumed so the stream stays positioned at the next key.
    	if (ignoreUnknownFields)
			JsonBasicObjectSerializer.read(itemReader); // skip it
        else
    		throw new JsonException(locationInfo(itemReader) + EXC_MSG_MARSHALLING_ERROR + "; field not found: " + object.getClass().getName()+"."+fname);

    }

    /**
     * <pre>
     * Writes the Java object graph to provided <code>writer</code> expecting it to be of
     * type <code>type</code>; may be used for example to write particular object(s)
     * to a stream (or to export some subtree of an object graph); for example
	 * 
     * StringBuilder builder=new StringBuilder();
     * JsonSerializer serializer = new JsonSerializer(builder);
     * JsonObjectSerializer objectSerializer = new JsonObjectSerializer();
     * 
     * serializer.putEvent(JsonEvent.ARRAY_START, null);
     * objectSerializer.write(object1, Object.class, serializer);    
     * ...
     * objectSerializer.write(object2, Object.class, serializer);    
     * serializer.putEvent(JsonEvent.ARRAY_END, null);
     * 
     * or for example:
     * 
     * serializer.putEvent(JsonEvent.OBJECT_START, null);
     * serializer.putEvent(JsonEvent.OBJECT_KEY, "field1");
     * objectSerializer.write(object1, Object.class, serializer);
     * serializer.putEvent(JsonEvent.OBJECT_KEY, "field2");
     * objectSerializer.write(object2, Object.class, serializer);
     * serializer.putEvent(JsonEvent.OBJECT_END, null);
     * </pre>
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void write(Object object, Type type, JsonWriter writer) throws JsonException, IOException {
        // Order matters: Enum is checked before Collection, and byte[] before general arrays, so
        // each takes its own encoding. A null object fails every instanceof test and reaches the
        // null branch.
        if (object instanceof String) {
        	writer.putEvent(JsonEvent.STRING, (String)object);
        }
        else if (object instanceof Number)
        	writer.putEvent(JsonEvent.NUMBER, ((Number)object).toString());
        else if (object instanceof Boolean)
        	writer.putEvent(JsonEvent.LITERAL, ((Boolean)object).toString());
        else if (object==null)
        	writer.putEvent(JsonEvent.LITERAL, "null");
    	else if (object instanceof Enum)
    		writer.putEvent(JsonEvent.STRING, ((Enum)object).name());
        else if (object instanceof Collection) {
        	// The element type comes from the declared type, not the runtime class. A declared
        	// Object falls back to the basic serializer.
        	Type innerType = getCollectionElementType(type);
        	if (innerType!=null) {
            	writer.putEvent(JsonEvent.ARRAY_START,null);
        		Collection<Object> collection=(Collection<Object>)object;
        		for(Object obj:collection)
        			write(obj, innerType, writer);
            	writer.putEvent(JsonEvent.ARRAY_END,null);
        	} else if (type==Object.class) 
        		JsonBasicObjectSerializer.write(object, writer); // write abstract one
    		else
        		throw new JsonException(EXC_MSG_MARSHALLING_ERROR);
        } 
        else if (object instanceof Map) {
        	if (type instanceof ParameterizedType) {
        		Type valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
        		writer.putEvent(JsonEvent.OBJECT_START,null);
        		Map<Object,Object> map=(Map<Object,Object>)object;
        		for(Object key:map.keySet()) {
        			Object value = map.get(key);
                	// Keys are written with toString(), and the reader restores them only as
                	// Strings.
                	writer.putEvent(JsonEvent.OBJECT_KEY,key.toString());
            		write(value, valueType, writer);
        		}
            	writer.putEvent(JsonEvent.OBJECT_END,null);
        	} else if (type==Object.class) 
        		JsonBasicObjectSerializer.write(object, writer); // write abstract one
    		else
        		throw new JsonException(EXC_MSG_MARSHALLING_ERROR);
        } 
        else if (object instanceof byte[]) 
        	writer.putEvent(JsonEvent.STRING, new String((byte[])object, "ISO-8859-1"));
        else if (object.getClass().isArray()) {
            // Array elements use the runtime component class.
            Class<?> componentClass=object.getClass().getComponentType();
        	writer.putEvent(JsonEvent.ARRAY_START,null);
        	for(int i=0;i<Array.getLength(object);i++)
    			write(Array.get(object, i), componentClass, writer);
        	writer.putEvent(JsonEvent.ARRAY_END,null);
        }
        else {
            // A non-null reference replaces the whole object. Such objects are never registered,
            // so they take no back-reference index.
            String reference = getReferenceForObject(object, type, writer);
            if (reference != null) {
            	writer.putEvent(JsonEvent.STRING, reference);
            } else {
            	// check if the object was already serialized
                Integer visitIdx = writtenObjects.get(object);
                if (visitIdx == null) {
                    // Indices are 0-based in first-visit order and assigned before the fields are
                    // written. An object reached again through its own fields is therefore written
                    // as a number.
                    visitIdx = writtenObjects.size();
                    writtenObjects.put(object, visitIdx);
                    writeObjectDescription(object, visitIdx, type, writer);
                } else {
                    writeObjectReference(object, visitIdx, writer);
                }
            }
        }

    }

    /**
     * Writes object description to given writer.
     */
    protected void writeObjectDescription(Object object, Integer visitIdx, Type type, JsonWriter writer) throws JsonException {
    	try {
            writer.putEvent(JsonEvent.OBJECT_START,null);

    		Class<?> eclazz=JavaTyping.classForType(type);
    		Class<?> clazz=object.getClass();			
            // The class attribute is written only when the runtime class differs from the declared
            // one, and always before any field.
            if (eclazz!=clazz) {
            	//store class info
            	writer.putEvent(JsonEvent.OBJECT_KEY,CLASS_ATTR);
            	writer.putEvent(JsonEvent.STRING,object.getClass().getName());
            }

    		Map<String,Field> mappedFields=fieldsMap.get(clazz);
			if (mappedFields==null)
				mappedFields=fetchFields(clazz);

			// Field order follows the HashMap, so it is unspecified.
			for(Field field:mappedFields.values()) {
                Object value = field.get(object);
                // With serializeNulls off, null fields are omitted and keep their constructor
                // value on reading.
                if (value!=null || serializeNulls) {
	            	writer.putEvent(JsonEvent.OBJECT_KEY,field.getName());
	    			write(value, JavaTyping.resolveType(field.getGenericType(), clazz), writer);
                }
            }
    		
			writer.putEvent(JsonEvent.OBJECT_END,null);
        } catch(JsonException ex) {
        	throw ex;
            } catch(Exception ex) {
        	throw new JsonException(EXC_MSG_MARSHALLING_ERROR, ex.getMessage());
        }
    }

    /**
     * Writes object reference to given writer.
     */
    protected void writeObjectReference(Object object, Integer visitIdx, JsonWriter writer) throws JsonException, IOException {
        // for cycle resolving
		int idx=writtenObjects.size() - 1 - visitIdx;
		// Example: with 5 objects written, the object at visitIdx 1 is written as 3, counting back
		// from the newest.
		writer.putEvent(JsonEvent.NUMBER, Integer.toString(idx));
    }

    /**
     * Produces String reference to the given object; if it makes sense the
     * String should be standardized and shouldn't contain unnecessary
     * characters, like white spaces, to save memory. If this method is
     * successful, resulting in non-null String, the object won't be analyzed
     * further. This may be very useful in case of big objects that may be
     * referenced by a few String properties. If this method returns null, the
     * object will be analyzed normally.
     * 
     * @param object for which the reference is needed
     * @return String reference to the object or null when there
     * aren't any references for given object
     */
    protected String getReferenceForObject(Object object, Type type, JsonWriter writer) { 
        return null;
    }
    
    /**
     * <pre>
     * Serializes the Java object graph to a JSON-encoded string; for example:
     * 
     * String string=toJsonString(pojoobject, POJO.class);
     * </pre>
     * 
     * @return JSON-encoded string
     */
    public static String toJsonString(Object object, Type type) throws JsonException, IOException {
    	StringBuilder builder=new StringBuilder();
    	JsonSerializer serializer = new JsonSerializer(builder);
        JsonObjectSerializer objectSerializer = new JsonObjectSerializer();
        objectSerializer.write(object, type, serializer);        
    	return builder.toString();
    }

    
    /*
     * Utility methods
     */
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Constructor<?> fetchConstructor(Class<?> clazz, Class<?>... paramsClass) throws NoSuchMethodException {
    	// Any declared constructor with these parameter types is used, whatever its visibility.
    	// With no paramsClass this is the nullary constructor.
    	Constructor constructor = clazz.getDeclaredConstructor(paramsClass);
        constructor.setAccessible(true);
        constructorMap.put(clazz, constructor);
        return constructor;
    }

    /**
     * Collects the non-static, non-transient fields of the class and its
     * superclasses, makes them accessible and caches them by name once all are collected.
     */
    protected Map<String,Field> fetchFields(Class<?> clazz) throws NoSuchMethodException {
    	// Fields are collected from the class up to Object. A superclass field with the same name
    	// replaces the subclass entry.
    	Map<String,Field> mappedFields=new HashMap<String,Field>();
    	Class<?> mappedClass=clazz;
    	do {	
	    	Field[] fields = clazz.getDeclaredFields();
	    	for(Field field:fields) {
	    		int mod=field.getModifiers();
	    		if (!(Modifier.isStatic(mod) || Modifier.isTransient(mod))) { //do not serialize static or transient fields
	    			mappedFields.put(field.getName(), field);
	    			field.setAccessible(true);
	    		}
	    	}
	    	clazz = clazz.getSuperclass();
    	} while (clazz != null);
    	// The map is published only once complete. Concurrent callers may build it twice but never
    	// see it partly filled.
    	fieldsMap.put(mappedClass, mappedFields);
    	return mappedFields;
    }

    public String locationInfo(JsonReader itemReader) {
    	// This prefix appears in every read-side error message.
    	return itemReader.getStreamName() + " line " + itemReader.getLineNumber() + ": ";
    }
}

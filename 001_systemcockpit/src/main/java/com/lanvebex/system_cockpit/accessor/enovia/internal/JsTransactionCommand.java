/*
 * Bundles a list of EnoviaClient queries with one flags string into a single plain record.
 */
package com.lanvebex.system_cockpit.accessor.enovia.internal;

import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient;

import java.util.List;

/**
 * JSON transaction format.
 */
public class JsTransactionCommand
{
  public List<EnoviaClient.Query> queries;
  public String flags;
}

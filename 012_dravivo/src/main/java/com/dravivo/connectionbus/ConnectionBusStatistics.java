/*
 * Exposes five process-wide operation counters (selects, inserts, updates, deletes, transactions)
 * through the connection bus statistics interface. The counters are static, so every instance
 * reports the same values, and this class only reads them.
 */
package com.dravivo.connectionbus;

import java.util.concurrent.atomic.AtomicLong;

public class ConnectionBusStatistics implements com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusStatistics 
{

	/**
	 * Public, static and mutable so that other code can increment them directly; AtomicLong keeps
	 * concurrent increments from being lost.
	 */
	public static AtomicLong COUNT_SELECTS = new AtomicLong(0);
	public static AtomicLong COUNT_INSERTS = new AtomicLong(0);
	public static AtomicLong COUNT_UPDATES = new AtomicLong(0);
	public static AtomicLong COUNT_DELETES = new AtomicLong(0);
	public static AtomicLong COUNT_TRANSACTIONS = new AtomicLong(0);

	@Override
	public long getSelectCount() {
		return COUNT_SELECTS.get();
	}

	@Override
	public long getInsertCount() {
		return COUNT_INSERTS.get();
	}

	@Override
	public long getUpdateCount() {
		return COUNT_UPDATES.get();
	}

	@Override
	public long getDeleteCount() {
		return COUNT_DELETES.get();
	}

	@Override
	public long getTransactionCount() {
		return COUNT_TRANSACTIONS.get();
	}

}

/*
 * Caps how many data-store tasks one executor instance has in flight, using a fair semaphore. The
 * permit count is the configured maximum threads per data-store request, or 20 when none is
 * configured. addTask takes a permit, blocking until one is free, then wraps the task in
 * FutureTaskImpl and hands it to the connection bus to run; isDone gives a permit back.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.connections.DataStoreRetrieveAction;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class LimitedExecutor
{

	private final ConnectionBusImpl connectionBus;
	private final ExecutionContext executionContext;
	private int MAX_AVAILABLE = 20;
	private final Semaphore available;

	public LimitedExecutor(ConnectionBusImpl connectionBusImpl, ExecutionContext executionContext)
	{
		this.connectionBus = connectionBusImpl;
		this.executionContext = executionContext;

		if (connectionBus.getComponent().core().getConfiguration().getMaxThreadsPerDataStoreRequest() != null)
			MAX_AVAILABLE = connectionBus.getComponent().core().getConfiguration()
					.getMaxThreadsPerDataStoreRequest();

		available = new Semaphore(MAX_AVAILABLE, true);
	}

	public Future<DataSet> addTask(SelectQuery query) throws ConnectionBusException
	{
		return addTask(new DataStoreRetrieveAction(executionContext, connectionBus.getDataStore(), query));
	}

	public <V> Future<V> addTask(Callable<V> task) throws ConnectionBusException
	{
		try
		{
			// Blocks while all permits are taken; an interrupt is rethrown as
			// ConnectionBusException and no task is submitted.
			available.acquire();
		} catch (InterruptedException e)
		{
			throw new ConnectionBusException(e);
		}
		FutureTaskImpl<V> task2 = new FutureTaskImpl<V>(this, task);
		connectionBus.execute(task2);
		return task2;
	}

	/**
	 * Each addTask call needs one matching call here, or later addTask calls block once the
	 * permits run out.
	 */
	public void isDone()
	{
		available.release();
	}

}

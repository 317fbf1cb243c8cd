package com.dravivo.basis.actionmanagement;

import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.ActionState;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import scala.Option;
import scala.concurrent.Future;
import scala.jdk.javaapi.FutureConverters;

/**
 * Each stage runs on the action manager and is awaited before the next starts: before actions,
 * then the main action, then the after actions.
 */
public final class AsyncEventExtendedAction<T extends ICoreAction<R>, R> extends EventExtendedAction<T, R> {

    /**
     * @param action          main action
     * @param actionListeners the listeners on this action. NOT cloned! Caller should be sure to clone if required!
     * @param params          optional params to forward in case a single replace action has to be found
     */
    public AsyncEventExtendedAction(
            ActionManager actionManager,
            T action,
            List<ActionListener<T>> actionListeners,
            Object... params
    ) {
        super(actionManager, action, actionListeners, params);
    }

    @Override
    protected R executeAction() throws InterruptedException, ExecutionException {
        //Start before actions
        List<Future<?>> beforeResults = executeTriggeredActions(getContext(), getBeforeActions());

        R result = null;
        //Await before actions completion.
        boolean allowExecution = awaitTriggeredBeforeActionsCompletion(beforeResults, getBeforeActions());
        // If any before action returned false or failed, neither the main action nor the after
        // actions run: null is returned, and call throws the exception recorded for a failure.
        if (!allowExecution || getState() == ActionState.ERROR) {
            return result;
        }

        //Execute main action; get original, or whatever was specified by a replacement action
        if (this.getReplaceAction() != null) {
            this.action = this.getReplaceAction();
        }
        T actionToExecute = this.action;
        CompletableFuture<R> future = FutureConverters.asJava(actionManager.executeAsync(actionToExecute, false)).toCompletableFuture();
        // A failure in the main action surfaces here as an ExecutionException.
        result = future.get(); /*await*/

        //Start after actions
        List<Future<?>> afterResult = executeTriggeredActions(actionToExecute.getContext(), getAfterActions());
        awaitTriggeredAfterActionsCompletion(afterResult); //Blocks until all after actions completed.

        return result;
    }

    protected List<Future<?>> executeTriggeredActions(IContext context, List<EventActionInfo<?>> actionInfos) {
        List<Future<?>> futures = new ArrayList<>();
        for (EventActionInfo<?> eventActionInfo : actionInfos) {
            // One event action is started per event object for each info. With no event objects,
            // one is started without an object.
            if (this.action.getEventObjects().size() > 0) {
                for (IDravivoObject obj : this.action.getEventObjects()) {
                    ICoreAction<?> action = actionManager.createEventAction(context, eventActionInfo, Option.apply(obj));
                    futures.add(actionManager.executeAsync(action, true));
                }
            } else {
                ICoreAction<?> action = actionManager.createEventAction(context, eventActionInfo, Option.empty());
                futures.add(actionManager.executeAsync(action, true));
            }
        }
        return futures;
    }

    protected boolean awaitTriggeredBeforeActionsCompletion(List<Future<?>> futures, List<EventActionInfo<?>> actionInfos) {
        boolean doExecution = true;
        int i = 0;

        // The exception thrown for raiseExceptionOnFalse is caught below like any failure. It is
        // recorded on this action with the ERROR state, and call throws it to the caller.
        // The futures hold one action per event object for each info, in the order of the infos.
        for (Future<?> o : futures) {
            EventActionInfo<?> eventActionInfo = actionInfos.get(i++ / Math.max(1, this.action.getEventObjects().size()));
            try {
                doExecution = (Boolean) FutureConverters.asJava(o).toCompletableFuture().get();
                if (!doExecution) {
                    if (eventActionInfo.raiseExceptionOnFalse) {
                        throw new DravivoRuntimeException("Before action '" + eventActionInfo.actionName + "' returned false, aborting main action execution.");
                    }
                    break;
                }
            } catch (Exception e) {
                this.setException(e);
                this.setState(ActionState.ERROR);
            }
        }

        return doExecution;
    }

    protected void awaitTriggeredAfterActionsCompletion(List<Future<?>> futures) {
        // Every after action is awaited, even after one fails. Only the last exception is kept.
        for (Future<?> o : futures) {
            try {
                FutureConverters.asJava(o).toCompletableFuture().get();
            } catch (Exception e) {
                this.setException(e);
                this.setState(ActionState.ERROR);
            }
        }
    }
}

package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Wraps a main action with the before, replacement and after actions of the listeners that accept
 * it. Subclasses decide how these are run.
 */
public abstract class EventExtendedAction<T extends ICoreAction<R>, R> extends CoreAction<R> {
   /**
    * The main action
    */
   T action;
   protected Object[] params;
   /**
    * Actions to execute before and after the main action, collected from the listeners that were triggered.
    */
   private final ArrayList<EventActionInfo<?>> before = new ArrayList<>();
   private final ArrayList<EventActionInfo<?>> after = new ArrayList<>();
   /**
    * If replacement for this action is desired (default null).
    */
   private T replaceAction;
   /**
    * Actionlisteners used to determine which actions have to be executed along with this one.
    */
   private final List<ActionListener<T>> listeners;
   /**
    * The actionManager reference to use
    */
   protected final ActionManager actionManager;

   /**
    * @param action          main action
    * @param actionListeners the listeners on this action. NOT cloned! Caller should be sure to clone if required!
    */
   public EventExtendedAction(ActionManager actionManager, T action, List<ActionListener<T>> actionListeners, Object[] params) {
      super(action.getContext());

      // Only the listener list is checked here; an empty list is allowed and adds no actions.
      if (actionListeners == null) {
         throw new IllegalArgumentException("Actionlisteners should not be null");
      }

      this.actionManager = actionManager;
      this.action = action;
      this.params = params;
      this.listeners = actionListeners;
      // The description is built before checkListeners fills the before, replace and after slots.
      this.setMetaInfo(this.buildDescription());
   }

   private JSONObject buildDescription() {
      JSONObject meta = new JSONObject();
      meta.put("type", "EventExtendedAction");
      if (this.action != null) {
         meta.put("action", this.action.getMetaInfo());
      }

      meta.put("before", (Object) this.before);
      meta.put("replace", this.replaceAction);
      meta.put("after", (Object) this.after);

      return meta;
   }

   @Override
   public R execute() throws Exception {
      // The before and after lists are appended and never cleared, so each call to execute adds
      // the listeners' actions again.
      checkListeners();

      // Do the intended action.
      R returnvalue = null;
      // The main action takes over this wrapper's execution type before it runs.
      action.getContext().setExecutionType(this.getContext().getExecutionType());
      returnvalue = executeAction();

      return returnvalue;
   }

   /**
    * Check which events to use (synchronously): before, after or to replace the original action instance by.
    */
   private void checkListeners() {
      // Check for Actionlisteners to be added to stacks
      for (ActionListener<T> l : this.listeners) {
         // Listeners are checked again here against the current main action. Only those that
         // accept it contribute actions.
         if (l.check(this.action)) {
            // Add Before Actions
            before.ensureCapacity(before.size() + l.getBefore().size());
            // Before and after actions keep the order of the listeners and of each listener's own
            // list.
            l.getBefore().forEach(before::add);

            //Replacing ActionListener has been triggered
            //Create the action that will be executed instead.
            if (l.getReplace() != null) {
               // Across all triggered listeners only one may name a replacement; a second one
               // raises an exception.
               if (this.replaceAction != null) {
                  throw new CoreRuntimeException("Can't register two actions to replace an action");
               }

               // The replacement is built from the listener's replace name with the params given
               // at construction. An unknown name raises DravivoRuntimeException.
               this.replaceAction =
                       ((Context) this.getContext())
                               .getSession()
                               .getComponent()
                               .customActionFactory()
                               .<T>createJavaAction(this.getContext(), l.getReplace(), params)
                               .getOrElse(() -> {
                                  throw new DravivoRuntimeException(String.format("Cannot find replace action with name '%s'", l.getReplace()));
                               });
            }

            // Add After Actions
            after.ensureCapacity(after.size() + l.getAfter().size());
            l.getAfter().forEach(after::add);
         }
      }
   }

   /**
    * Executes the main action together with its before and after actions.
    */
   protected abstract R executeAction() throws CoreException, InterruptedException, ExecutionException;

   /**
    * Returns the list of before actions.
    *
    * @return list of before actions.
    */
   protected final List<EventActionInfo<?>> getBeforeActions() {
      return this.before;
   }

   /**
    * Returns the list of after actions.
    *
    * @return list of after actions.
    */
   protected final List<EventActionInfo<?>> getAfterActions() {
      return this.after;
   }

   /**
    * Returns a replacement action if it has been registered by the execution.
    *
    * @return a replacement action, or null.
    */
   protected final T getReplaceAction() {
      return this.replaceAction;
   }
}

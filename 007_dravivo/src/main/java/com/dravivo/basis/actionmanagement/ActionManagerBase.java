/*
 * Keeps a registry of action listeners, keyed by the action class they target and guarded by a
 * read-write lock, plus two executors: a bounded thread pool for asynchronous actions and a
 * scheduled pool for timed events. Listeners arrive through register or through the before/after
 * helpers. The helpers reuse the listener of the requested class already registered for an action
 * type, or create and register one, and then attach the event to it. findActionListeners later
 * hands callers clones of the listeners whose check accepts an action. startScheduledEvents
 * filters the model's scheduled events by configuration, converts each start time and interval,
 * and passes them to the abstract schedule methods that subclasses implement. Both shutdown
 * methods clear the registry before stopping the pools.
 */
package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.action.user.ChangeAction;
import com.dravivo.basis.action.user.CommitAction;
import com.dravivo.basis.action.user.CreateAction;
import com.dravivo.basis.action.user.DeleteAction;
import com.dravivo.basis.action.user.UserChangeListener;
import com.dravivo.basis.action.user.UserCommitListener;
import com.dravivo.basis.action.user.UserCreateListener;
import com.dravivo.basis.action.user.UserDeleteListener;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.scheduledevents.ModelScheduledEvent;
import com.dravivo.model.scheduledevents.ModelTimeZoneEnum;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import scala.concurrent.duration.Deadline;
import scala.concurrent.duration.FiniteDuration;

/**
 * Subclasses supply schedule and scheduleAtFixedRate, which are the only ways scheduleEvent hands
 * work to the scheduled pool.
 */
abstract class ActionManagerBase {
   /**
    * Registered ActionListeners, keyed by the action class they target
    */
   private final Map<Class<? extends ICoreAction<?>>, List<ActionListener<? extends ICoreAction<?>>>> actionListeners = new HashMap<>(
      100, 0.75f);
   // Guards access to the registered actionlisteners
   private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
   /**
    * Lookups take the shared read lock and may run together; register and unregisterAll take the
    * exclusive write lock.
    */
   private final Lock readLock = lock.readLock();
   private final Lock writeLock = lock.writeLock();
   /**
    * Kept so each UserScheduledAction built in scheduleEvent gets the same log manager.
    */
   ILogManager logManager;
   private final ILogNode logger;

   // Futures that are not tied to user actions.
   private final List<Future<?>> nonUserFutures = new ArrayList<>();

   /**
    * Read as milliseconds when shutDown builds its deadline.
    */
   private final int runtimeShutdownGracePeriod;
   /**
    * Pool for asynchronous actions
    */
   protected final ThreadPoolExecutor pool;
   /**
    * Runs with a fixed core of 10 threads; its delay queue is unbounded, so scheduling never
    * blocks for lack of room.
    */
   protected final ScheduledThreadPoolExecutor scheduledPool = new ScheduledThreadPoolExecutor(10);

   protected ActionManagerBase(ActionManagerConfiguration config, ILogManager logs) {
      logManager = logs;
      logger = logManager.getLogNode("ActionManager");
      // Threads beyond the core of 10 start only once the bounded queue is full, and they die
      // after 60 idle seconds. With both the maximum threads and the queue full, the default
      // policy rejects new tasks with RejectedExecutionException. A configured maximum below 10
      // makes this constructor throw IllegalArgumentException.
      this.pool = new ThreadPoolExecutor(10, config.asyncActionMaxPoolSize(), 60L, TimeUnit.SECONDS,
         new ArrayBlockingQueue(config.asyncActionMaxQueueSize()));
      this.runtimeShutdownGracePeriod = config.runtimeShutdownGracePeriod();
   }

   /**
    * Returns the map itself, not a copy, so changes made through it show in the registry directly
    * and do not take the lock.
    */
   Map<Class<? extends ICoreAction<?>>, List<ActionListener<? extends ICoreAction<?>>>> getActionListeners() {
      return actionListeners;
   }

   // Tries to find actionlisteners for given action
   protected <T extends ICoreAction<?>> List<ActionListener<T>> findActionListeners(T action) {
      List<ActionListener<T>> result = new ArrayList<>();
      readLock.lock();
      try {
         // Looks up the exact runtime class of the action, so listeners registered for a supertype
         // of it are not returned.
         List<ActionListener<T>> listeners = (List) this.actionListeners.get(action.getClass());
         if (listeners != null) {
            for (ActionListener<T> listener : listeners) {
               if (listener.check(action)) {
                  // Only listeners whose check accepts this action are kept, and the caller
                  // receives clone() results rather than the registered objects.
                  result.add(listener.clone());
               }
            }
         }

         return result;
      } catch (Exception e) {
         // Any failure, including one thrown by a listener's check or clone, is wrapped; the
         // finally block still releases the read lock.
         throw new CoreRuntimeException("An error occurred while trying to find the actionlisteners", e);
      } finally {
         readLock.unlock();
      }
   }

   // Creation of a Future-type
   public abstract void scheduleAtFixedRate(UserScheduledAction<?> action, Date startDate, long intervalDuration,
      TimeUnit intervalDimension);

   // Creation of a RunnableScheduledFuture-type
   public abstract <R> RunnableScheduledFuture<?> schedule(UserScheduledAction<R> action, Date startTime);

   /**
    * Unregisters all actionlisteners and shuts down both pools, waiting at most the grace period for them to terminate.
    */
   public void shutDown() {
      // count the active actions
      int activeActions = this.pool.getActiveCount();

      // Log this shutdown
      if (activeActions > 0) {
         // The active count is read before anything is stopped, so it reports what shutDown will
         // wait for.
         this.logger.info("Shutting down ActionManager, waiting for " + activeActions + " actions to terminate...");
      } else {
         this.logger.debug("Shutting down ActionManager...");
      }

      // Unregister all actionlisteners and shutdown
      unregisterAll();
      // Both policies are set before shutdown, so delayed one-shot tasks that have not fired and
      // periodic tasks are dropped instead of running after shutdown.
      scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
      scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
      scheduledPool.shutdown();
      // shutdown only stops new submissions; tasks already queued in this pool still run.
      pool.shutdown();

      // One deadline is shared by both waits, so together they last at most the grace period. For
      // example, with 5000 ms configured, if the scheduled pool takes 3000 ms to stop, the pool
      // gets roughly the remaining 2000 ms.
      Deadline deadline = (new FiniteDuration(this.runtimeShutdownGracePeriod, TimeUnit.MILLISECONDS)).fromNow();
      // ScheduledThreadPoolExecutor extends ThreadPoolExecutor, so both pools fit one array, and
      // the scheduled pool is awaited first.
      Arrays.asList(new ThreadPoolExecutor[] { this.scheduledPool, this.pool }).forEach((executor) -> {
         // Once the deadline has passed, timeLeft is zero or negative, and awaitTermination then
         // returns at once without waiting.
         try {
            // An interrupt ends the wait for this pool; the interrupt flag is restored, so the
            // wait for the next one also ends at once.
            executor.awaitTermination(deadline.timeLeft().toMillis(), TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }

      });
   }

   /**
    * Unregisters all actionlisteners and shuts down both pools immediately, without waiting for running actions.
    */
   public void shutDownNow() {
      int activeActions = this.pool.getActiveCount();
      if (activeActions > 0) {
         this.logger.info(
            "Shutting down ActionManager now, " + activeActions + " running actions will be terminated...");
      } else {
         this.logger.debug("Shutting down ActionManager...");
      }

      this.unregisterAll();
      // shutdownNow interrupts running tasks and drains the queue; the list of tasks that never
      // ran is discarded.
      this.pool.shutdownNow();
      scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
      scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
      // Periodic and delayed tasks still waiting are removed by shutdownNow itself, whatever the
      // policies above say.
      scheduledPool.shutdownNow();
   }

   /**
    * Get the number of actions actively running in the pool.
    */
   public int getActiveActionCount() {
      // ThreadPoolExecutor reports this as an approximate count.
      return this.pool.getActiveCount();
   }

   /**
    * Get the number of actions completed by the pool.
    */
   public long getCompletedActionCount() {
      // Also approximate, and it counts only tasks that have finished.
      return pool.getCompletedTaskCount();
   }

   /**
    * Get the number of actions queued in the pool.
    */
   public int getActionQueueSize() {
      // Counts only tasks waiting in the bounded queue, not those already running.
      return this.pool.getQueue().size();
   }

   /**
    * Get the current pool size
    */
   public int getCurrentPoolSize() {
      return this.pool.getPoolSize();
   }

   /**
    * Get the largest pool size.
    */
   public int getLargestPoolSize() {
      return this.pool.getLargestPoolSize();
   }

   /**
    * Get the number of scheduled actions (events).
    */
   public int getScheduledActionCount() {
      // A periodic task goes back into the queue after each run, so it stays counted. A cancelled
      // task stays counted until its delay expires, because removal on cancel is left at its
      // default of off.
      return this.scheduledPool.getQueue().size();
   }

   /**
    * Add a future that is not tied to a user action to the list.
    */
   public void addFuture(Future<?> future) {
      // The list accepts the same future more than once and is not guarded by the listener lock.
      if (future == null) {
         throw new IllegalArgumentException("Future should not be null");
      } else {
         nonUserFutures.add(future);
      }
   }

   /**
    * Get the future in the list at index i.
    */
   public Future<?> getFuture(int i) {
      // Throws IndexOutOfBoundsException when i is negative or not below getFuturesSize().
      return nonUserFutures.get(i);
   }

   /**
    * Get the number of futures in the list.
    */
   public int getFuturesSize() {
      return nonUserFutures.size();
   }

   /**
    * Remove the future from the list.
    */
   public void removeFuture(Future<?> future) {
      // Removes only the first entry equal to the given future; an absent future leaves the list
      // unchanged.
      nonUserFutures.remove(future);
   }

   /**
    * Register a new actionlistener instance. (Actions will be caught through them)
    */
   public <T extends ICoreAction<?>> void register(ActionListener<T> listener) {
      // The key comes from listener.getTargetClass(), so findActionListeners matches it only
      // against actions of exactly that class.
      if (listener == null) {
         throw new IllegalArgumentException("ActionListener should be != null");
      } else {
         this.writeLock.lock();

         try {
            // Get List of existing overrides
            List<ActionListener<? extends ICoreAction<?>>> overrides = this.actionListeners
               .get(listener.getTargetClass());

            // NullPointer check
            if (overrides == null) {
               // The first listener for a target class starts a new list; the put below stores it,
               // and for an existing list the put simply stores the same list again.
               overrides = new ArrayList<>();
            }

            // Listeners are appended in registration order, and the same instance may be added
            // twice.
            overrides.add(listener);

            // Add to map
            this.actionListeners.put(listener.getTargetClass(), overrides);
         } finally {
            this.writeLock.unlock();
         }

      }
   }

   /**
    * Register an event that runs after objects are committed.
    */
   public void registerAfterCommitListener(final Consumer<IDravivoObject> eventMethod) {
      // Every before/after helper for one action class adds its event to a single shared listener
      // of the matching type, created and registered on first use. Later calls attach further
      // events to that same registered instance.
      registerListener(CommitAction.class, UserCommitListener.class,
         (uca) -> uca.addAfterEvent(eventMethod),
         UserCommitListener::new
      );
   }

   /**
    * Register an event that runs before objects are committed.
    */
   public void registerBeforeCommitListener(final Consumer<IDravivoObject> eventMethod, final boolean cancelActionOnFailure) {
      // cancelActionOnFailure travels with the event into the listener; its handling lives in the
      // listener and action classes.
      registerListener(CommitAction.class, UserCommitListener.class,
         (uca) -> uca.addBeforeEvent(eventMethod, cancelActionOnFailure),
         UserCommitListener::new
      );
   }

   /**
    * Register an event that runs after objects are created.
    */
   public void registerAfterCreateListener(final Consumer<IDravivoObject> eventMethod) {
      registerListener(CreateAction.class, UserCreateListener.class,
         (uca) -> uca.addAfterEvent(eventMethod),
         UserCreateListener::new
      );
   }

   /**
    * Register an event that runs before objects are created.
    */
   public void registerBeforeCreateListener(final Consumer<IDravivoObject> eventMethod, final boolean cancelActionOnFailure) {
      registerListener(CreateAction.class, UserCreateListener.class,
         (uca) -> uca.addBeforeEvent(eventMethod, cancelActionOnFailure),
         UserCreateListener::new
      );
   }

   /**
    * Register an event that runs after objects are changed.
    */
   public void registerAfterChangeListener(final Consumer<IDravivoObject> eventMethod) {
      registerListener(ChangeAction.class, UserChangeListener.class,
         (uca) -> uca.addAfterEvent(eventMethod),
         UserChangeListener::new
      );
   }

   /**
    * Register an event that runs before objects are changed.
    */
   public void registerBeforeChangeListener(final Consumer<IDravivoObject> eventMethod, final boolean cancelActionOnFailure) {
      registerListener(ChangeAction.class, UserChangeListener.class,
         (uca) -> uca.addBeforeEvent(eventMethod, cancelActionOnFailure),
         UserChangeListener::new
      );
   }

   /**
    * Register an event that runs after objects are deleted.
    */
   public void registerAfterDeleteListener(final Consumer<IDravivoObject> eventMethod) {
      registerListener(DeleteAction.class, UserDeleteListener.class,
         (uca) -> uca.addAfterEvent(eventMethod),
         UserDeleteListener::new
      );
   }

   /**
    * Register an event that runs before objects are deleted.
    */
   public void registerBeforeDeleteListener(final Consumer<IDravivoObject> eventMethod, final boolean cancelActionOnFailure) {
      registerListener(DeleteAction.class, UserDeleteListener.class,
         (uca) -> uca.addBeforeEvent(eventMethod, cancelActionOnFailure),
         UserDeleteListener::new
      );
   }

   /**
    * The listener is already registered when the consumer adds the event, so the event lands on
    * the instance held in the registry.
    */
   private <T extends UserAction<?>> void registerListener(Class<T> targetClass,
      Class<? extends ActionListener<T>> eventListener,
      Consumer<ActionListener<? extends ICoreAction<?>>> eventClassExecution,
      Supplier<? extends ActionListener<T>> initListener
   ) {
      ActionListener<? extends ICoreAction<?>> listener = getOrInitializeListener(targetClass, eventListener, initListener);
      eventClassExecution.accept(listener);
   }

   <T extends UserAction<?>> ActionListener<? extends ICoreAction<?>> getOrInitializeListener(Class<T> targetClass, Class<? extends ActionListener<? extends ICoreAction<?>>> listenerClass, Supplier<? extends ActionListener<? extends ICoreAction<?>>> initListener) {
      // tryFindListener releases its read lock before initAndRegisterListener calls register for
      // the write lock. A ReentrantReadWriteLock cannot upgrade a held read lock, so nesting the
      // two would block forever.
      return tryFindListener(targetClass, listenerClass).orElseGet(() -> initAndRegisterListener(listenerClass, initListener));
   }

   private <T extends UserAction<?>, Z extends ActionListener<? extends ICoreAction<?>>> Optional<ActionListener<? extends ICoreAction<?>>> tryFindListener(Class<T> targetClass, Class<Z> eventListener) {
      readLock.lock();
      try {
         // A target class with no list yields an empty stream and thus an empty Optional. Matching
         // uses the exact listener class, and the first match in registration order wins.
         return ((List) Optional.ofNullable(this.actionListeners.get(targetClass)).orElse(new ArrayList<>()))
            .stream()
            .filter(listener -> listener.getClass().equals(eventListener))
            .findFirst();
      } finally {
         readLock.unlock();
      }
   }

   private <R extends CoreAction<?>, T extends ActionListener<R>> ActionListener<? extends ICoreAction<?>> initAndRegisterListener(Class<? extends ActionListener<? extends ICoreAction<?>>> eventListener, Supplier<? extends ActionListener<? extends ICoreAction<?>>> initListener) {
      try {
         // Any exception from the supplier or from register is wrapped, with the listener class
         // named in the message.
         ActionListener<? extends ICoreAction<?>> actionListener = initListener.get();
         register(actionListener);
         return actionListener;
      } catch (Exception e) {
         throw new CoreRuntimeException(String.format("Cannot instantiate listener %s", eventListener), e);
      }
   }

   /**
    * Remove all actionlisteners
    */
   public void unregisterAll() {
      this.writeLock.lock();

      try {
         // Also forgets the shared listeners of the helper methods, so the next before/after
         // registration creates a fresh one. Clones already returned to callers are not affected.
         this.actionListeners.clear();
      } finally {
         this.writeLock.unlock();
      }

   }

   /**
    * Add all scheduled events according to the configuration
    */
   public void startScheduledEvents(LocalComponent ls, Configuration configuration, ProjectModelStore pms) {
      // Keys are event names and are used only for logging; the scheduled action takes its name
      // from the event model itself.
      for (Map.Entry<String, ModelScheduledEvent> event : getScheduledEventsToExecute(configuration, pms.getComponentStore())
         .entrySet()) {
         scheduleEvent(event.getKey(), event.getValue(), pms, ls);
      }
   }

   private Map<String, ModelScheduledEvent> getScheduledEventsToExecute(Configuration configuration, ComponentModelStore store) {
      Map<String, ModelScheduledEvent> result = new HashMap();
      Configuration.ScheduledEventExecution scheduledEventExecution = configuration.getScheduledEventExecution();
      // If the setting equals none of the three values checked here, including when it is null,
      // nothing is scheduled and nothing is logged.
      if (scheduledEventExecution == Configuration.ScheduledEventExecution.ALL) {
         result.putAll(store.getScheduledEvents());
      } else if (scheduledEventExecution == Configuration.ScheduledEventExecution.SPECIFIED) {
         Set<String> specified = configuration.getMyScheduledEvents();
         for (Map.Entry<String, ModelScheduledEvent> entry : store.getScheduledEvents().entrySet()) {
            // Names must match exactly as stored in the configured set.
            if (specified.contains(entry.getKey())) {
               result.put(entry.getKey(), entry.getValue());
            } else {
               logger.info("ActionFactory: NOT scheduling " + entry.getKey() + " (not enabled in configuration)");
            }
         }
      } else if (scheduledEventExecution == Configuration.ScheduledEventExecution.NONE) {
         for (String name : store.getScheduledEvents().keySet()) {
            logger.info("ActionFactory: NOT scheduling " + name + " (disabled in configuration)");
         }
      }

      return result;
   }

   /**
    * Schedule a single scheduled event
    */
   private void scheduleEvent(String eventName, ModelScheduledEvent scheduledEvent, ProjectModelStore pms,
      LocalComponent ls) {
      String microflowName = scheduledEvent.getMicroflow();
      StringBuilder message = (new StringBuilder("Scheduling ")).append(eventName);

      // Get the instance start date (UTC) for further conversion
      SimpleDateFormat utcSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      utcSdf.setTimeZone(TimeZoneUtil.getUTCTimeZone());
      // The stored start instant is rendered as its UTC wall-clock text so it can be read back in
      // another zone below.
      String startDateString = utcSdf.format(scheduledEvent.getStartDateTime());

      // Convert the startdate according to the UTC flag
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // Any zone setting other than UTC leaves sdf on the JVM default zone. A start stored as
      // 09:00 UTC is then read as 09:00 local time; on a server at UTC+2 it fires at 07:00 UTC.
      if (scheduledEvent.getTimeZone() == ModelTimeZoneEnum.UTC) {
         sdf.setTimeZone(TimeZoneUtil.getUTCTimeZone());
      }

      Date nextExecution;
      try {
         nextExecution = sdf.parse(startDateString);
      } catch (ParseException e) {
         throw new CoreRuntimeException(e);
      }

      // Time zone configured for scheduled events in the project settings
      TimeZone timeZone = TimeZone.getTimeZone(
         pms.getProjectSettings().getModelSettings().getScheduledEventTimeZoneCode());
      // An interval of zero means a single run rather than a repeating one.
      if (scheduledEvent.getInterval() == 0) {
         message.append(" at ");
         // sdf prints in the zone it parsed with, so the logged time repeats the stored wall-clock
         // reading.
         message.append(sdf.format(nextExecution)).append(" (" + scheduledEvent.getTimeZone() + ")...");
         this.logger.info(message.toString());
         // A start time less than 100 ms ahead of now, or already past, is only warned about, and
         // the event is then never scheduled.
         if ((nextExecution).getTime() < System.currentTimeMillis() + 100L) {
            this.logger.warn("Couldn't create scheduled action '" + microflowName
               + "'. Actions cannot be executed before the current moment.");
         } else {
            // The future returned by schedule is discarded here.
            schedule(
               new UserScheduledAction<>(ls, this.logManager, scheduledEvent.getName(), scheduledEvent.getDocumentation(),
                  microflowName, timeZone), nextExecution);
         }
      } else {
         message.append(" every ").append(scheduledEvent.getInterval());
         // The unit name is lower-cased with the English locale, so the text does not vary with
         // the server's locale.
         message.append(" ")
            .append(scheduledEvent.getIntervalType().toString().toLowerCase(Locale.ENGLISH));
         // Gives, for example, " every 5 minutes" for an interval of 5 in MINUTE, but " every 1
         // minute" for 1 or -1.
         if (Math.abs(scheduledEvent.getInterval()) != 1) {
            message.append("s");
         }

         message.append(", starting from ").append(sdf.format(nextExecution)).append(" (" + scheduledEvent.getTimeZone()
         + ")");
         this.logger.info(message.toString());
         long convertedInterval = 0L;
         TimeUnit unit;
         // WEEK, MONTH and YEAR become fixed day counts, so runs drift from calendar dates. For
         // example, an interval of 2 in MONTH becomes 62 days, and a YEAR interval ignores leap
         // days.
         switch (scheduledEvent.getIntervalType()) {
            case SECOND:
               unit = TimeUnit.SECONDS;
               convertedInterval = (long) scheduledEvent.getInterval();
               break;
            case MINUTE:
               unit = TimeUnit.MINUTES;
               convertedInterval = (long) scheduledEvent.getInterval();
               break;
            case HOUR:
               unit = TimeUnit.HOURS;
               convertedInterval = (long) scheduledEvent.getInterval();
               break;
            case DAY:
               unit = TimeUnit.DAYS;
               convertedInterval = (long) scheduledEvent.getInterval();
               break;
            case WEEK:
               unit = TimeUnit.DAYS;
               convertedInterval = (long) (scheduledEvent.getInterval() * 7);
               break;
            case MONTH:
               unit = TimeUnit.DAYS;
               convertedInterval = (long) (scheduledEvent.getInterval() * 31);
               break;
            case YEAR:
               unit = TimeUnit.DAYS;
               convertedInterval = (long) (scheduledEvent.getInterval() * 365);
               break;
            default:
               // Reached only by an interval type added beyond the seven cases handled here.
               throw new CoreRuntimeException("Unsupported interval type: " + scheduledEvent.getIntervalType());
         }

         // Repeats use the converted interval and unit, with the first run at nextExecution; the
         // subclass decides how a start time in the past is handled.
         this.scheduleAtFixedRate(
            new UserScheduledAction<>(ls, this.logManager, scheduledEvent.getName(), scheduledEvent.getDocumentation(),
               microflowName, timeZone), nextExecution, convertedInterval, unit);
      }

   }
}

package dssl.client.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Данный класс позволяет выполнить действие в фоновом потоке с
 * последующим вызовом результата в UI-потоке.
 * <p>
 * Класс предназначен для коротких однократных операций.
 *
 * Жизненный цикл задач
 * <p>
 * ShadowTask должен быть объявлен как подкласс, переопределяющий
 * {@link #doInBackground(Object[])} и, при необходимости, остальные методы.
 * <p>
 * Определить <em>Params</em>, <em>Progress</em> и <em>Result</em>.
 * <p>
 * Инвок задача выполнения:
 * <ol>
 *     <li>{@link #onPreExecute()}, вызывается до выполнения задачи</li>
 *     <li>{@link #doInBackground(Object[])}, вызывается в фоновом потоке
 *     после {@link #onPreExecute()}</li>
 *     <li>{@link #onProgressUpdate(Object[])}, вызывается в UI потоке после вызовов {@link #publishProgress}
 *     из метода {@link #doInBackground(Object[])}</li>
 *     <li>{@link #onPostExecute(Object)}, вызывается в UI потоке после того, как {@link #doInBackground(Object[])}
 *     возвращает свой результат</li>
 * </ol>
 *
 * @param <Params>   Тип параметра передается фоновой задаче во время обработки.
 * @param <Progress> Тип прогресс обновления
 * @param <Result>   Тип результата из фонового режима вычислений.
 *
 */
public abstract class ShadowTask<Params, Progress, Result> {

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 128;
	private static final int KEEP_ALIVE = 1;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "ShadowTask #" + mCount.getAndIncrement());
		}
	};

	/**
	 * offer only hands off to an idle thread and never queues, so the pool grows up to 128 threads
	 * instead of waiting.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedTransferQueue<Runnable>() {
		@Override
		public boolean offer(Runnable o) {
			return tryTransfer(o);
		}
	};

	/**
	 * Исполнитель может быть использован для выполнения этого ShadowTask.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			sPoolWorkQueue, sThreadFactory) {
		{ setRejectedExecutionHandler((r, e) -> {
			try {
				e.getQueue().put(r);
			} catch (InterruptedException exc) {
				Thread.currentThread().interrupt();
			}
		}); }
	};

	/**
	 * Bound to the main looper, so results and progress are always delivered on the UI thread
	 * whatever thread posts them.
	 */
	private static final InternalHandler sHandler = new InternalHandler();

	private static volatile Executor sDefaultExecutor = THREAD_POOL_EXECUTOR;

	private final WorkerRunnable<Params, Result> mWorker;
	private final FutureTask<Result> mFuture;

	private volatile Status mStatus = Status.PENDING;

	private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

	/**
	 * Инициализация обработчика сообщений главного потока.
	 */
	public static void init() {
		// Touches the handler so the static fields are set up early; it has no other effect.
		sHandler.getLooper();
	}

	/**
	 * Задаёт исполнитель по умолчанию для {@link #execute(Object[])}
	 * и {@link #execute(Runnable)}.
	 */
	public static void setDefaultExecutor(Executor exec) {
		sDefaultExecutor = exec;
	}

	/**
	 * Создание новой {@link ShadowTask}
	 */
	public ShadowTask() {
		mWorker = new WorkerRunnable<Params, Result>() {
			public Result call() throws Exception {
				// Marks that the body started, so done() does not post a second result for the
				// same run.
				mTaskInvoked.set(true);

				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				// The result is posted from inside call(); done() posts only when call never ran,
				// e.g. cancelled before start.
				return postResult(doInBackground(mParams));
			}
		};

		mFuture = new FutureTask<Result>(mWorker) {
			@Override
			protected void done() {
				try {
					final Result result = get();

					// get() throws on cancel, so a cancelled task reaches onCancelled(null)
					// through the catch blocks only when its body never ran.
					postResultIfNotInvoked(result);
				} catch (InterruptedException e) {
					postResultIfNotInvoked(null);
				} catch (ExecutionException e) {
					Timber.e(e);
					postResult(null);
				} catch (CancellationException e) {
					postResultIfNotInvoked(null);
				} catch (Throwable t) {
					Timber.e(t);
				}
			}
		};
	}

	private void postResultIfNotInvoked(Result result) {
		final boolean wasTaskInvoked = mTaskInvoked.get();
		if (!wasTaskInvoked)
			postResult(result);
	}

	private Result postResult(Result result) {
		@SuppressWarnings("unchecked")
		Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT, new ShadowTaskResult<>(this, result));
		message.sendToTarget();
		return result;
	}

	/**
	 * Возврат состояния выполнения этой задачи.
	 *
	 * @return Текущий статус.
	 */
	public final Status getStatus() {
		return mStatus;
	}

	/**
	 * Переопределить этот метод для выполнения задачи в фоновом потоке.
	 * Для публикации прогресса можно вызывать {@link #publishProgress(Object[])}.
	 *
	 * @param params Параметры задача.
	 *
	 * @return Результат вычислений, передаваемый в {@link #onPostExecute(Object)}.
	 *
	 * @see #onPreExecute()
	 * @see #onPostExecute(Object)
	 * @see #publishProgress(Object[])
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * Работает в потоке, вызвавшем выполнение, до {@link #doInBackground}
	 *
	 * @see #onPostExecute
	 * @see #doInBackground
	 */
	protected void onPreExecute() {}

	/**
	 * Runs on the UI thread after {@link #doInBackground}
	 * unless the task was cancelled.
	 *
	 * @param result The result of the operation computed by {@link #doInBackground}.
	 *
	 * @see #onPreExecute
	 * @see #doInBackground
	 * @see #onCancelled(Object)
	 */
	@SuppressWarnings("UnusedParameters")
	protected void onPostExecute(Result result) {}

	/**
	 * Выполняется в UI потоке после вызова {@link #publishProgress}
	 *
	 * @param values Значения обновления прогресса.
	 *
	 * @see #publishProgress
	 * @see #doInBackground
	 */
	@SuppressWarnings("UnusedParameters")
	protected void onProgressUpdate(Progress... values) {}

	/**
	 * Выполняется в UI потоке после того, как
	 * ShadowTask был отменен {@link #cancel(boolean)}. По умолчанию
	 * вызывает {@link #onCancelled()}.
	 *
	 * @param result Результат операции или null.
	 *
	 * @see #cancel(boolean)
	 * @see #isCancelled()
	 */
	@SuppressWarnings("UnusedParameters")
	protected void onCancelled(Result result) {
		onCancelled();
	}

	/**
	 * Вызывается из {@link #onCancelled(Object)} после отмены задачи.
	 *
	 * @see #cancel(boolean)
	 * @see #isCancelled()
	 */
	protected void onCancelled() {}

	/**
	 * Возвращает true если задача отменена до того,
	 * как завершилась нормально.
	 *
	 * @return true, если эта задача отменена до завершения
	 *
	 * @see #cancel(boolean)
	 */
	public final boolean isCancelled() {
		return mFuture.isCancelled();
	}

	/**
	 * <p>Попытка отменить выполнение этой задачи. Попытка
	 * не удастся, если задача уже завершена или уже отменена.
	 * После отмены вместо {@link #onPostExecute(Object)} вызывается {@link #onCancelled(Object)}.
	 *
	 * @param mayInterruptIfRunning <tt>true</tt>, если поток, выполняющий эту
	 *                              задачу, должен быть прерван.
	 *
	 * @return <tt>false</tt>, если задача не может быть отменена;
	 * <tt>true</tt> в другом случае.
	 *
	 * @see #isCancelled()
	 * @see #onCancelled(Object)
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mFuture.cancel(mayInterruptIfRunning);
	}

	/**
	 * Ожидание завершения вычислений и возврат результата.
	 *
	 * @return Результат вычислений
	 *
	 * @throws InterruptedException Если текущий поток прервался во время ожидания
	 * @throws ExecutionException   если возникла ошибка во время вычислений
	 */
	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	/**
	 * Ожидание, не дольше заданного времени, завершения вычислений и возврат
	 * результата.
	 *
	 * @param timeout Максимальное время ожидания
	 * @param unit Параметр времени для аргумента Timeout
	 *
	 * @return Результат вычислений
	 *
	 * @throws InterruptedException    Если текущий поток прерван во время ожидания
	 * @throws ExecutionException      if the computation threw an exception
	 * @throws TimeoutException        Если истекло время ожидания
	 */
	public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return mFuture.get(timeout, unit);
	}

	/**
	 * Выполняется данная задача путем выполнения {@link #executeOnExecutor} с исполнителем
	 * по умолчанию.
	 *
	 * @param params Параметры задачи.
	 *
	 * @return This instance of ShadowTask.
	 *
	 *
	 * @see #executeOnExecutor(java.util.concurrent.Executor, Object[])
	 * @see #execute(Runnable)
	 */
	public final ShadowTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(sDefaultExecutor, params);
	}

	/**
	 * Выполняет задачу с указанными параметрами,
	 * используя указанный {@link Executor}.
	 *
	 * @param exec Executor для использования, например {@link #THREAD_POOL_EXECUTOR}.
	 * @param params The parameters of the tasks
	 *
	 * @return This instance of ShadowTask.
	 *
	 *
	 * @see #execute(Object[])
	 * @see #execute(Runnable)
	 */
	public final ShadowTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		// A task runs at most once; after RUNNING or FINISHED a second execute throws.
		if (mStatus != Status.PENDING) {
			switch (mStatus) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task has already been executed "
							+ "(a task can be executed only once)");
			}
		}

		mStatus = Status.RUNNING;

		// onPreExecute runs on the caller's thread before the job is queued, so it finishes before
		// doInBackground starts.
		onPreExecute();

		// Params are set before handing the job to the executor, so the worker never sees them
		// unset.
		mWorker.mParams = params;
		exec.execute(mFuture);

		return this;
	}

	/**
	 * Выполняет runnable в исполнителе по умолчанию.
	 */
	public static void execute(Runnable runnable) {
		sDefaultExecutor.execute(runnable);
	}

	/**
	 * Публикует прогресс из {@link #doInBackground(Object[])};
	 * {@link #onProgressUpdate(Object[])} будет вызван в UI потоке.
	 * Если задача отменена, ничего не делает.
	 *
	 * @param values Передаются в {@link #onProgressUpdate(Object[])}
	 *
	 *
	 * @see #onProgressUpdate(Object[])
	 * @see #doInBackground(Object[])
	 */
	protected final void publishProgress(Progress... values) {
		// Progress sent after cancel is dropped here; a message already queued is still delivered.
		if (!isCancelled()) {
			@SuppressWarnings("unchecked")
			Message message = sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new ShadowTaskResult<>(this, values));
			message.sendToTarget();
		}
	}

	private void finish(Result result) {
		// Cancellation is checked on the UI thread at delivery, so a cancel after doInBackground
		// returns still routes to onCancelled.
		if (isCancelled())
			onCancelled(result);
		else
			onPostExecute(result);

		// FINISHED is set only after the callback returns, so the status stays RUNNING inside
		// onPostExecute.
		mStatus = Status.FINISHED;
	}

	/**
	 * Indicates the current status of the task.
	 *
	 * @see #getStatus()
	 */
	public enum Status {
		/**
		 * Указывает, что ShadowTask еще не выполнен
		 */
		PENDING,
		/**
		 * Указывает, что ShadowTask выполняется
		 */
		RUNNING,
		/**
		 * Указывает, что {@link #onPostExecute(Object)} или
		 * {@link #onCancelled(Object)} уже завершён.
		 */
		FINISHED,
	}

	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_PROGRESS = 0x2;

	private static class InternalHandler extends Handler {
		InternalHandler() {
			super(Looper.getMainLooper());
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			ShadowTaskResult result = (ShadowTaskResult) msg.obj;
			switch (msg.what) {
				case MESSAGE_POST_RESULT:
					// Результат передаётся единственным элементом
					result.mTask.finish(result.mData[0]);
					break;
				case MESSAGE_POST_PROGRESS:
					result.mTask.onProgressUpdate(result.mData);
					break;
			}
		}
	}

	private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
		Params[] mParams;
	}

	@SuppressWarnings("RawUseOfParameterizedType")
	private static class ShadowTaskResult<Data> {
		final ShadowTask mTask;
		final Data[] mData;

		@SuppressWarnings("JavaDoc, unchecked")
		ShadowTaskResult(ShadowTask task, Data... data) {
			mTask = task;
			mData = data;
		}
	}
}

package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * 任务调度器，可开启一个定时任务
 */
public class TickScheduler {

    /**
     * 开启一个定时任务，在millis毫秒后于主线程调用一次回调方法
     */
    public static Schedule schedule(final long millis, final TickListener listener){
        // The timer runs on a background scheduler and the callback is delivered on the main
        // thread. The returned Schedule is the caller's handle to the task.
        return EventSource.timer(millis, TimeUnit.MILLISECONDS).runOn(TaskSchedulers
                .background()).deliverOn(UiSchedulers.mainThread()).subscribe(new ValueHandler<Long>() {

            @Override
            public void handle(Long aLong) {
                // A null listener is allowed; the tick is then ignored.
                if (listener != null) {
                    listener.onTick(aLong);
                }
            }
        });
    }

    public interface TickListener {
        void onTick(long m);
    }
}

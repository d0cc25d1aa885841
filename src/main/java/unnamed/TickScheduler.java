package unnamed;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * 任务调度器，可开启一个定时任务
 */
public class TickScheduler {

    /**
     * 开启一个定时任务，每隔millis毫秒于主线程调用一次回调方法，直到取消
     */
    public static Disposable schedule(final long millis, final TickListener listener){
        // The timer runs on a background scheduler and the callback is delivered on the main
        // thread. The returned Disposable is the caller's handle to the task.
        return Observable.interval(millis, TimeUnit.MILLISECONDS).subscribeOn(Schedulers
                .io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {

            @Override
            public void accept(Long aLong) {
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

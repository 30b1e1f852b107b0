package pritano;

import java.util.TimerTask;

/**
 * One-shot task that marks the given PritaNo as timed out.
 */
class TimeoutTask extends TimerTask {
    private final PritaNo pritaNo;

    TimeoutTask(PritaNo pritaNo) {
    	this.pritaNo = pritaNo;
    }
    
    public void run() {
        pritaNo.timeIsUp = true;
    }
}

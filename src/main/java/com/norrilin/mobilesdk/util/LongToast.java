/*
 * Keeps a centered short toast on screen for a given time by showing it again on each one-second
 * tick of a CountDownTimer, and lets the caller stop it early.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.Toast;

public class LongToast {
   private Toast toast = null;
   private CountDownTimer countDownTimer = null;
   private boolean isCancelled;

   /**
    * duration is in milliseconds, and the toast is shown again on each tick until it runs out.
    */
   public static LongToast showToast(Context context,  CharSequence text ,long duration) {
      final LongToast retVal = new LongToast();
      retVal.toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
      retVal.toast.setGravity(Gravity.CENTER, 0, 0);
      // Re-show the short toast every second until the duration has elapsed
      retVal.countDownTimer = new CountDownTimer(duration, 1000) {
         @Override
         public void onTick(long millisUntilFinished) {
            if(!retVal.isCancelled) {
               retVal.toast.show();
            }
         }

         @Override
         public void onFinish() {
            if(!retVal.isCancelled) {
               retVal.toast.cancel();
            }
         }
      };
      retVal.countDownTimer.start();
      return retVal;
   }

   public void cancel() {
      // The flag makes cancel act only once; later calls and any pending ticks do nothing.
      if(!isCancelled) {
         isCancelled = true;
         countDownTimer.cancel();
         toast.cancel();
         toast = null;
         countDownTimer = null;
      }
   }

}

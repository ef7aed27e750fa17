/*
 * Opens MainActivity with the open_health_settings extra set, reusing an existing instance through
 * CLEAR_TOP and SINGLE_TOP, then finishes itself.
 */
package com.eltetix.nutrition.coach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HealthRationaleActivity extends Activity {
   @Override public void onCreate(Bundle state) {
      super.onCreate(state);
      startActivity(new Intent(this, MainActivity.class)
         .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
         .putExtra("open_health_settings", true));
      finish();
   }
}

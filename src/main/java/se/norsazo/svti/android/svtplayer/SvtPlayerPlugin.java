/*
 * Service that refuses binding, since onBind always returns null.
 */
package se.norsazo.svti.android.svtplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SvtPlayerPlugin extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
      return null;
	}
}

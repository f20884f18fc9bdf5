/*
 * Keeps the activity bound to DataRefreshService while it is started: onStart binds with
 * BIND_AUTO_CREATE, and onStop and onDestroy both unbind. The netconfServiceBound flag is shared
 * by the bind call and the connection callback, and unbindService checks it, so whichever of
 * onStop or onDestroy runs second does nothing.
 */
package cz.selteza.turris.utility.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cz.selteza.turris.connectors.DataRefreshService;

public abstract class AbstractNetconfServiceActivity extends AbstractTurrisActivity {
    private ServiceConnection netconfServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            netconfServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // the binding stays, and the service is connected again when it restarts
        }
    };

    private boolean netconfServiceBound = false;

    private void bindService() {
        // The flag takes bindService's return value, so a failed bind leaves it false and no
        // unbind is attempted later.
        netconfServiceBound = bindService(new Intent(this, DataRefreshService.class), netconfServiceConnection, BIND_AUTO_CREATE);
    }

    private void unbindService() {
        if (netconfServiceBound) {
            unbindService(netconfServiceConnection);
            // Resetting here keeps a later onDestroy from unbinding a connection that onStop
            // already released.
            netconfServiceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService();
    }
}

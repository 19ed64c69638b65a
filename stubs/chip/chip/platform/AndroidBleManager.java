// Stand-in for Google's CHIP controller (not served): the platform's BLE manager, which numbers the
// GATT connections the app opens so that PASE can be asked to run over one of them.
package chip.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;

public class AndroidBleManager {
    private static final String TAG = "ChipStandIn";
    // One BLE stack per process, so the connection ids are process-wide.
    private static final Map<Integer, BluetoothGatt> connections = new HashMap<>();
    private static int nextConnectionId = 1;

    /**
     * Only logs here; the real callback forwards GATT writes, indications and subscription changes
     * to the native BLE layer, so no PASE traffic passes through this one.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "BLE " + gatt.getDevice() + " connection state " + newState + " (status " + status + ")");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "BLE " + gatt.getDevice() + " services discovered (status " + status + ")");
        }
    };

    public AndroidBleManager(Context context) {
    }

    /** Keeps the connection and returns its id (> 0). */
    public int addConnection(BluetoothGatt gatt) {
        synchronized (connections) {
            int id = nextConnectionId++;
            connections.put(id, gatt);
            return id;
        }
    }

    /** The connection with that id, or null. */
    public static BluetoothGatt getConnection(int connId) {
        synchronized (connections) {
            return connections.get(connId);
        }
    }

    public BluetoothGattCallback getCallback() {
        return callback;
    }
}

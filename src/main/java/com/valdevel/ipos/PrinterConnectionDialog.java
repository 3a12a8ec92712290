/*
 * Shows a dialog for picking a Bluetooth printer from two lists. The first holds devices already
 * bonded and is filled when the dialog is built; the second holds unbonded devices found by a scan
 * that the Scan button starts. Each real device row is the name and address separated by a
 * newline, while placeholder rows have no newline. A BroadcastReceiver, registered in
 * onCreateDialog and unregistered in onDestroy, fills the second list from discovery broadcasts.
 * Tapping a device row stops discovery, closes the dialog and passes the row text to
 * SimpleReceiver.broadcast with the "PRINTER" label, so whoever receives it must split out the
 * name and address.
 */
package com.valdevel.ipos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.util.SimpleReceiver;

import java.util.Set;

public class PrinterConnectionDialog extends DialogFragment {
    static Activity mActivity;

    private View rootView;
    String mAddress = "";
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    /**
     * Both lists share this listener, and it reads the row back from the TextView text, such as
     * "name\naddress". Rows without a newline, like the placeholders, are ignored and the dialog
     * stays open.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Discovery is stopped before anything else so the scan does not keep adding rows or
            // using the radio while the choice is handled.
            mBtAdapter.cancelDiscovery();
            String info = ((TextView) v).getText().toString();
            if (!info.contains("\n")) {
                return;
            }
            getDialog().dismiss();

            SimpleReceiver.broadcast(getActivity(), "PRINTER", info);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_printer_connection, null);
        ((Button) rootView.findViewById(R.id.btnScan)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // Hiding the button allows only one scan per dialog instance.
                v.setVisibility(View.GONE);
            }
        });
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_device_name);
        ListView pairedListView = (ListView) rootView.findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        ListView newDevicesListView = (ListView) rootView.findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
        // Both actions go to the same receiver, registered twice with separate filters. The single
        // unregisterReceiver call in onDestroy removes both registrations.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(mReceiver, filter);
        // The adapter is assigned only after the receivers are registered. onDestroy uses its
        // being non-null to decide whether to unregister.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // With no bonded devices a placeholder row is shown; tapping it selects nothing.
        if (pairedDevices.size() > 0) {
            rootView.findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                // Row format "name\naddress"; the click listener relies on this newline to tell
                // device rows from placeholders.
                mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            String noDevices = Ut.s(R.string.no_connected_printer);
            mPairedDevicesArrayAdapter.add(noDevices);
        }
        builder.setView(rootView);
        return builder.create();
    }

    private void doDiscovery() {
        rootView.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // A scan already in progress is cancelled so startDiscovery begins a fresh one.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mBtAdapter is set only in onCreateDialog, so a fragment whose dialog was never built
        // skips both calls.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    /**
     * This field initializer runs when the fragment is constructed, so the receiver exists before
     * onCreateDialog registers it.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are already in the paired list, so only unbonded ones are added
                // here. A device reported more than once during a scan is added again each time.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The placeholder is added only when the scan found nothing. It has no newline, so
                // tapping it is ignored.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    String noDevices = Ut.s(R.string.no_active_printer);
                    mNewDevicesArrayAdapter.add(noDevices);
                }
            }
        }
    };
}

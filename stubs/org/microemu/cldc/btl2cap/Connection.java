// Stand-in glue for the phone's Bluetooth radio: MicroEmulator opens "btl2cap:" URLs through this
// class, which hands them to BlueCove; the radio itself is bluecove-emu's emulated one.
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return MicroeditionConnector.open(name);
    }
}

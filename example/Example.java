/*
 * The try-with-resources closes both devices even if a step throws; each device is reached through
 * its own socket, and the drivers take that socket's streams.
 */
import java.net.Socket;

import com.mirivo.drawer.Drawer;
import com.mirivo.printer.ProtocolAdapter;
import com.mirivo.stubs.DrawerStub;
import com.mirivo.stubs.PrinterStub;

/**
 * Connects the SDK's drawer and printer drivers to the drawer and printer stand-ins, opens the
 * drawer and prints a line.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        try (DrawerStub drawerDevice = new DrawerStub(); PrinterStub printerDevice = new PrinterStub(true)) {
            Socket drawerSocket = drawerDevice.connect();
            Drawer drawer = new Drawer(drawerSocket.getInputStream(), drawerSocket.getOutputStream());
            drawer.open();
            System.out.println("Drawer open: " + drawer.getState());
            // The drawer driver is closed before the printer is set up; the two connections are
            // separate.
            drawer.close();

            Socket printerSocket = printerDevice.connect();
            ProtocolAdapter adapter = new ProtocolAdapter(printerSocket.getInputStream(), printerSocket.getOutputStream());
            ProtocolAdapter.Channel printer = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
            // Bytes for the printer pass through the printer channel of the ProtocolAdapter, which
            // has to be opened before its streams are used.
            printer.open();
            printer.getOutputStream().write("Thank you for your purchase\n".getBytes());
            byte[] printed = new byte[64];
            // One read returns at most 64 bytes, and whatever arrives first; only length of them
            // is printed.
            int length = printer.getInputStream().read(printed);
            System.out.print("Printer received: " + new String(printed, 0, length));
            printer.close();
            adapter.close();
        }
    }
}

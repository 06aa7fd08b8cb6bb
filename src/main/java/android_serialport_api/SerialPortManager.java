package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Opens one serial port, reads it on a background thread and forwards every chunk read, and every
 * error, to the registered listeners as text.
 */
public class SerialPortManager {

    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    /** Lista de listener para recibir los datos*/
    protected Vector<BarcodeEvent> _listeners;

    /** Interfaz para añadir el listener*/
    public void addBarcodeEventListener(BarcodeEvent l){
        // The list is created on first use. The same listener added twice receives each event
        // twice.
        if (_listeners == null){
            _listeners = new Vector<BarcodeEvent>();
        }
        _listeners.addElement(l);
    }

    /** Dispara el evento para leer la informacion recibe a travez del puerto serial*/
    private void FireBarcodeEvent(String data){
        Enumeration<BarcodeEvent> listeners;

        // Listeners run on whichever thread fires. That is the read thread for data, or the caller
        // of OpenPort for open errors.
        if (_listeners != null && !_listeners.isEmpty()){
            listeners = _listeners.elements();

            while (listeners.hasMoreElements()){
                BarcodeEvent l = listeners.nextElement();
                l.ReceiveData(data);
            }
        }
    }

    /** Abre una comunicacion con el puerto especificado en otro caso lanza un exception*/
    public boolean OpenPort(String port, int baudrate) throws IOException {
        // Each failure is reported to the listeners and then rethrown. A listener must therefore
        // be added before OpenPort to see open errors.
        try {
            mSerialPort = new SerialPort(new File(port), baudrate, 0);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            mReadThread = new ReadThread();
            mReadThread.start();
            return true;
        }catch (SecurityException e) {
            FireBarcodeEvent("Error " + e.getMessage());
            throw e;
        }catch (IOException e) {
            FireBarcodeEvent("Error " + e.getMessage());
            throw e;
        }catch (InvalidParameterException e) {
            FireBarcodeEvent("Error " + e.getMessage());
            throw e;
        }
    }

    /** Cierra la coneccion con el puerto serial*/
    public void ClosePort() {
        // interrupt only sets the flag, and the read loop checks it between reads.
        if (mReadThread != null){
            mReadThread.interrupt();
        }
        if (mSerialPort != null)
        {
            mSerialPort.close();
            mSerialPort = null;
        }
        // With mInputStream null, the read thread returns on its next pass.
        mInputStream = null;
    }

    /** Hilo que lee el puerto serial con el puerto serial
     *  cada vez que recibe infomacion dispara el evento barcodeevent, obtenida por el puerto serial*/
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                int count;
                try {
                    byte[] buffer = new byte[64];
                    if (mInputStream == null) return;
                    // A read returns at most 64 bytes, so one barcode may arrive split across
                    // several events. A count of zero or -1 fires nothing.
                    count = mInputStream.read(buffer);
                    if (count > 0) {
                        String s = new String(buffer, 0, count);
                        FireBarcodeEvent(s);
                    }
                } catch (IOException e) {
                    // The thread ends after the first read error. The port must be reopened to
                    // read again.
                    FireBarcodeEvent("Error " + e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }
        }
    }
}

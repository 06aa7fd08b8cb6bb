package android_serialport_api;

/** Interfaz listener para recibir la informacion del puerto serial barcode*/

public interface BarcodeEvent {
    /**
     * Called with each chunk read from the port, or with an "Error ..." text.
     */
    void ReceiveData(String message);
}

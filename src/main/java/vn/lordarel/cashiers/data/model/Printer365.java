package vn.lordarel.cashiers.data.model;

/**
 * The device's printer settings that the label screen reads: the label printer.
 */
public class Printer365 {
    private final Printer temp;

    public Printer365(Printer temp) {
        this.temp = temp;
    }

    public Printer getTemp() {
        return temp;
    }
}

/* Stand-in for the pay SDK's order result query: with no pay service the order ends unpaid. */
package garbelor;

public class PayQueryThread extends Thread {
    private final GarbeLorManager manager;

    public PayQueryThread(GarbeLorManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.orderHandler.sendEmptyMessage(0);
    }
}

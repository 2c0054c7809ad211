/* Stand-in for the pay SDK's Alipay order request: with no pay service the order ends unpaid. */
package garbelor;

public class AlipayOrderThread extends Thread {
    private final GarbeLorManager manager;

    public AlipayOrderThread(GarbeLorManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.orderHandler.sendEmptyMessage(0);
    }
}

/* Stand-in for the pay SDK's start-up request; with no pay service to ask, it does nothing. */
package garbelor;

public class OrderRequestThread extends Thread {
    public OrderRequestThread(GarbeLorManager manager) {
    }
}

/**
 * Checks one proxy row on its own thread. While running, it counts itself in the static
 * currentThreadCount, guarded by lock1, and marks the row as being checked. If the proxy's country
 * is blacklisted, it marks the row invalid in both the table and MainUI.db. Otherwise it calls
 * verify with the quick flag and shows the result. The finally block decrements the counter even
 * if verification throws.
 */
class RunVerify implements Runnable {

	public static int currentThreadCount = 0;
	public static Object lock1 = new Object();
	public static Object lock2 = new Object();
	public static Object lock3 = new Object();
	private boolean isQuick;
	private int row;

	RunVerify(int row, boolean isQuick) {
		this.row = row;
		this.isQuick = isQuick;
	}

	public void run() {
		synchronized (lock1) {
			RunVerify.currentThreadCount++;
		}
		ProxyServer ps = MainUI.db.getProxylist().get(row);
		try {
			String checkAnon = ps.getAnonymity();
			if (MainUI.db.isCheckAnonOfProxy())
				checkAnon = "检测...";
			MainUI.getMainUI().setProxyTableRow(row, "检测...", "检测...", ps.getCountry(), checkAnon);
			if (WorldIpData.isRedCountry(ps.getCountry())) {
				String[] newelement = { "无效", ps.getIp(), ps.getPort() + "", ps.getResponseTime(), ps.getCountry(), ps.getAnonymity() };
				MainUI.getMainUI().setProxyTableRow(row, "无效", ps.getResponseTime(), ps.getCountry(), ps.getAnonymity());
				MainUI.db.setProxylist(row, newelement);
			} else {
				ps.verify(isQuick);
				MainUI.getMainUI().setProxyTableRow(row, ps.getStatus(), ps.getResponseTime(), ps.getCountry(), ps.getAnonymity());
			}

		} finally {

			synchronized (lock1) {
				RunVerify.currentThreadCount--;
			}
		}
	}

}

/*
 * Runs endlessly in the background, waking every 50 ms. Each pass refills the speed list on the
 * event thread from the non-null entries of PooledSocketsServer.speed. About once a minute, unless
 * a verification is running, it recomputes proxy speeds, re-sorts the list and refreshes the
 * table.
 */
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

class updateSpeed extends Thread {
    private static Logger log = Logger.getLogger(updateSpeed.class);
    private MainUI ui;

    public updateSpeed(MainUI ui) {
	this.ui = ui;
    }

    public void run() {
	JList jl = ui.getSpeedList();
	SwingUtilities.invokeLater(() -> jl.setFixedCellHeight(14));
	int loopintv = 50;
	for (long looptime = 0;; looptime++) {
	    DefaultListModel dlm = (DefaultListModel) jl.getModel();
	    // The list model is refilled on the event thread, where Swing paints it.
	    SwingUtilities.invokeLater(() -> {
		dlm.clear();
		for (int i = 0; i < PooledSocketsServer.speed.length; i++) {
		    if (PooledSocketsServer.speed[i] != null) {
			dlm.addElement(PooledSocketsServer.speed[i]);
		    }
		}
	    });
	    // 1000 / 50 * 60 = 1200 passes, about 60 seconds of sleeping, plus the time each pass
	    // takes.
	    int updateSpeedIntv = 1000 / loopintv * 60;
	    if ((looptime % updateSpeedIntv) == 0) {
		if (!ui.verifying) {
		    MainUI.db.updateProxySpeed();
		    MainUI.db.sortProxylist();
		    ui.refreshProxyListTable();
		}
	    }
	    try {
		Thread.sleep(loopintv);
	    } catch (InterruptedException ex) {
		log.debug("",ex);
	    }
	}
    }
}

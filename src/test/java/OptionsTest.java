/*
 * Sets the 选项 tab's widgets directly, runs saveOptions, and rereads HpsProxy.dat to check what was
 * written. A second test adds an excluded country and checks that import refuses a proxy from that
 * country and that verification marks an existing one invalid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.junit.Test;

/** The 选项 tab: its fields applied by 保存, and the excluded countries. */
public class OptionsTest extends TestSupport {

    private final MainUI ui = MainUI.getMainUI();

    @Test
    public void saveAppliesFieldsAndKeepsPortOnBadNumber() throws Exception {
        ui.portField.setText("abc");
        ui.testThreadField.setText("5");
        ui.failTimesSpinner.setValue(7);
        ui.circleButton.setSelected(true);
        ui.frontBox.setSelected(true);
        ui.frontCountField.setText("4");
        ui.onlyAnonBox.setSelected(true);
        ui.httpPageField.setText("http://www.example.test/t.html");
        ui.httpTitleField.setText("Test Page");
        ui.downWithProxyBox.setSelected(true);
        ui.downloadProxyField.setText("127.0.0.1:8580");
        // saveOptions runs on its own thread while closeDialog dismisses the message it raises and
        // returns its text; join then waits for the save to finish.
        Thread save = new Thread(ui::saveOptions);
        save.start();
        assertEquals("端口数值非法！", closeDialog());
        save.join();
        dbdotdat saved;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("HpsProxy.dat"))) {
            saved = (dbdotdat) in.readObject();
        }
        // The bad port text keeps 808, while every other field is applied.
        assertEquals(808, saved.getPort());
        assertEquals(5, saved.getTestThread());
        assertEquals(7, saved.getMaxConnFailTimes());
        assertEquals(3, saved.getSwitchProxyMethod());
        assertTrue(saved.isUseFrontProxy() && saved.isUseOnlyAnonProxy() && saved.isDownWithProxy());
        assertEquals(4, saved.getLimitFastestProxyCount());
        assertEquals("http://www.example.test/t.html", saved.getHttpTestPage());
        assertEquals("Test Page", saved.getHttpTestPageTitle());
        assertEquals("127.0.0.1:8580", saved.getUserDefinedProxy());
    }

    @Test
    public void excludedCountryIsRefusedOnImportAndInvalidOnVerification() throws Exception {
        MainUI.db.setHttpTestPage("http://www.example.test/t.html");
        addProxy("127.0.0.1:" + upstreamProxy("127.0.0.1", "p") + ":有效:5:美国:是");
        MainUI.db.addRedCountry("美国");
        int mark = logText().length();
        MainUI.db.importProxies("8.8.8.8:3128\n127.0.0.2:8080\n");
        waitForLog("导入了2个代理，过滤了1个重复代理及排除国家代理。", mark);
        assertEquals(2, MainUI.db.getAllProxyCount());
        assertEquals("127.0.0.2", MainUI.db.getOneFromProxylist(1).getIp());
        ui.verifyProxies(new int[]{0}, true);
        assertEquals("127.0.0.1:" + MainUI.db.getOneFromProxylist(1).getPort() + ":无效:5:美国:是",
                MainUI.db.getOneFromProxylist(1).toString());
        assertEquals(null, MainUI.db.getNextProxy(false));
    }
}

/*
 * Builds the window over the shared db, which is read from HpsProxy.dat when the class is
 * initialised, or built by dbdotdat.initdb when that file is absent. Each button is wired through
 * onClick, so its work runs on a new thread. Those workers report back through writeLog,
 * refreshProxyListTable and setProxyTableRow, which pass table and log changes to the event thread
 * with invokeLater. Download and verification start one thread per page or per row, join them all,
 * then refresh the table, and verification also sorts and saves. Closing the window saves db
 * before the frame exits.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * The window: the proxy table with the speed list and the log (代理), the update buttons (工具) and
 * the settings (选项). main shows it and runs the local proxy server on the main thread.
 */
public class MainUI extends JFrame {

    private static Logger log = Logger.getLogger(MainUI.class);
    /**
     * Static, so it is loaded before any instance field below reads it. A read failure escapes the
     * static initialiser and surfaces as ExceptionInInitializerError on first use of MainUI.
     */
    public static dbdotdat db = loadDb();
    private static MainUI mainUI = null;
    /**
     * setProxyTableRow writes columns 0, 3, 4 and 5 by index, so this order must stay: status, IP,
     * port, speed, country, anonymity.
     */
    private static final Object[] columnNames = {"状态", "IP", "端口", "速度", "国家", "匿名"};

    /**
     * Set true when verifyProxies starts and false once all of its threads have joined, before the
     * list is sorted.
     */
    public boolean verifying = false;

    /**
     * Cells are read-only; rows change only through refreshProxyListTable and setProxyTableRow.
     */
    DefaultTableModel proxyTableModel = new DefaultTableModel(columnNames, 0) {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    JTable proxyTable = new JTable(proxyTableModel);
    JList speedList = new JList(new DefaultListModel());
    JTextArea logArea = new JTextArea(8, 80);
    JButton dongtaiwangIpButton = new JButton("更新");
    JButton ipDataButton = new JButton("更新");
    JLabel ipDataTimeLabel = new JLabel("IP国别数据库更新时间：" + db.getTimeOfIpData());
    JLabel dongtaiwangIpTimeLabel = new JLabel("动态网IP更新时间：" + db.getTimeOfDongtaiwangIP());

    //选项
    JTextField downloadProxyField = new JTextField(db.getUserDefinedProxy(), 15);
    JTextField portField = new JTextField(db.getPort() + "", 5);
    JTextField testThreadField = new JTextField(db.getTestThread() + "", 4);
    /**
     * SpinnerNumberModel rejects an initial value outside its range, so a stored value outside
     * 1–100 makes construction throw.
     */
    JSpinner maxThreadSpinner = new JSpinner(new SpinnerNumberModel(db.getAllowMaxThreadCountPerProxy(), 1, 100, 1));
    /**
     * The upper bound of 127 keeps the value in byte range, so byteValue in saveOptions never
     * wraps.
     */
    JSpinner failTimesSpinner = new JSpinner(new SpinnerNumberModel(db.getMaxConnFailTimes(), 1, 127, 1));
    JCheckBox trackFailBox = new JCheckBox("跟踪连接失败", db.isTrackFailTimes());
    /**
     * Switch method codes are 1, 2 and 3. A stored value outside these leaves no button selected,
     * and saveOptions then writes 1.
     */
    JRadioButton bySpeedButton = new JRadioButton("按速度顺序", db.getSwitchProxyMethod() == 1);
    JRadioButton randomButton = new JRadioButton("随机", db.getSwitchProxyMethod() == 2);
    JRadioButton circleButton = new JRadioButton("轮换", db.getSwitchProxyMethod() == 3);
    JCheckBox frontBox = new JCheckBox("只用最快的前N个代理，N=", db.isUseFrontProxy());
    JTextField frontCountField = new JTextField(db.getLimitFastestProxyCount() + "", 4);
    JCheckBox onlyAnonBox = new JCheckBox("只用匿名代理", db.isUseOnlyAnonProxy());
    JCheckBox checkAnonBox = new JCheckBox("验证时检测匿名性", db.isCheckAnonOfProxy());
    JTextField httpPageField = new JTextField(db.getHttpTestPage(), 25);
    JTextField httpTitleField = new JTextField(db.getHttpTestPageTitle(), 15);
    JTextField sslPageField = new JTextField(db.getSslTestPage(), 25);
    JTextField sslTitleField = new JTextField(db.getSslTestPageTitle(), 15);
    JCheckBox downWithProxyBox = new JCheckBox("用代理下载代理和更新IP国别数据库", db.isDownWithProxy());
    JCheckBox testWhenStartBox = new JCheckBox("启动时验证代理", db.getTestProxyWhenStart());
    JCheckBox autoDownloadBox = new JCheckBox("启动时自动下载并验证代理", db.isAutoDownloadVerifyProxy());
    JCheckBox alwaysOnTopBox = new JCheckBox("窗口总在最前", db.isAlwaysOnTop());
    JList proxyPageList = new JList();
    JTextField proxyPageField = new JTextField(25);
    JComboBox countryBox = new JComboBox(db.getAllCountryName());
    JList redCountryList = new JList();

    /** A button's work, run off the event thread. */
    interface Job {
        /**
         * Declared to throw Exception so button lambdas can throw IOException; onClick catches and
         * logs it.
         */
        void run() throws Exception;
    }

    /**
     * Lazily creates the single window; main and the tests share this instance.
     */
    public static synchronized MainUI getMainUI() {
        if (mainUI == null) {
            mainUI = new MainUI();
        }
        return mainUI;
    }

    /**
     * Any failure, including a missing class or a failed cast while deserialising, is rethrown as
     * IllegalStateException.
     */
    private static dbdotdat loadDb() {
        try {
            if (!new File("HpsProxy.dat").exists()) {
                return dbdotdat.initdb();
            }
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream("HpsProxy.dat"))) {
                return (dbdotdat) ois.readObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("不能读取HpsProxy.dat或countrycode.txt", e);
        }
    }

    /**
     * The window is shown first, and startUp runs on its own thread so its verification and
     * download proceed alongside the server call that then occupies the main thread.
     */
    public static void main(String[] args) {
        final MainUI ui = getMainUI();
        ui.setVisible(true);
        new Thread(ui::startUp).start();
        PooledSocketsServer.startServer(db.getPort(), 100, ui);
    }

    /**
     * Indexes 0 to count−1 at the moment of the call; with an empty list this is empty, and
     * verifyProxies then only sorts, saves and logs.
     */
    private static int[] allRows() {
        return IntStream.range(0, db.getAllProxyCount()).toArray();
    }

    /**
     * Waits for each thread in turn. An interrupt while waiting on one thread is logged at debug
     * level and moves on to the next thread without waiting further.
     */
    private static void joinAll(Thread[] threads) {
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                log.debug("", e);
            }
        }
    }

    private static JPanel row(Component... components) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component c : components) {
            row.add(c);
        }
        return row;
    }

    //一列靠上排列的行
    private static JPanel column(Component... rows) {
        JPanel column = new JPanel();
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        for (Component r : rows) {
            column.add(r);
        }
        // Putting the box in NORTH of a BorderLayout keeps the rows at their preferred height at
        // the top, instead of letting BoxLayout stretch them to fill the tab.
        JPanel p = new JPanel(new BorderLayout());
        p.add(column, BorderLayout.NORTH);
        return p;
    }

    private MainUI() {
        super("HTTP代理前端");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Listeners run before EXIT_ON_CLOSE ends the program, so the save completes first.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                saveDb();
            }
        });
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("代理", proxyTab());
        tabs.addTab("工具", toolTab());
        tabs.addTab("选项", optionTab());
        add(tabs);
        setAlwaysOnTop(db.isAlwaysOnTop());
        // Fills the table through invokeLater, so rows appear after the constructor returns.
        refreshProxyListTable();
        setSize(960, 640);
    }

    private JPanel proxyTab() {
        logArea.setEditable(false);
        JScrollPane speedPane = new JScrollPane(speedList);
        // In BorderLayout.EAST only the preferred width of 220 is used; the height follows the
        // centre area, so 0 has no effect.
        speedPane.setPreferredSize(new Dimension(220, 0));
        JPanel bottom = new JPanel(new BorderLayout());
        // chooseFile returns null when the dialog is cancelled, and importProxies and
        // exportProxies then do nothing.
        bottom.add(row(onClick(new JButton("下载代理"), this::downloadProxies),
                onClick(new JButton("快速验证"), () -> verifyProxies(allRows(), true)),
                onClick(new JButton("完全验证"), () -> verifyProxies(allRows(), false)),
                onClick(new JButton("导入"), () -> importProxies(chooseFile(false))),
                onClick(new JButton("导出"), () -> exportProxies(chooseFile(true))),
                onClick(new JButton("删除"), this::deleteSelectedProxies),
                onClick(new JButton("清空"), this::clearProxies)), BorderLayout.NORTH);
        bottom.add(new JScrollPane(logArea), BorderLayout.CENTER);
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JScrollPane(proxyTable), BorderLayout.CENTER);
        p.add(speedPane, BorderLayout.EAST);
        p.add(bottom, BorderLayout.SOUTH);
        return p;
    }

    private JPanel toolTab() {
        onClick(ipDataButton, () -> new WorldIpData().start());
        onClick(dongtaiwangIpButton, this::updateDongtaiwangIP);
        return column(row(ipDataTimeLabel, ipDataButton), row(dongtaiwangIpTimeLabel, dongtaiwangIpButton));
    }

    private JPanel optionTab() {
        // The group lets only one of the three switch methods be selected at a time.
        ButtonGroup switchGroup = new ButtonGroup();
        switchGroup.add(bySpeedButton);
        switchGroup.add(randomButton);
        switchGroup.add(circleButton);
        proxyPageList.setVisibleRowCount(4);
        redCountryList.setVisibleRowCount(4);
        redCountryList.setFixedCellWidth(160);
        refreshOptionLists();
        return column(row(new JLabel("本地代理端口"), portField, new JLabel("验证线程数"), testThreadField,
                new JLabel("每个代理最多同时使用的线程数"), maxThreadSpinner),
                row(trackFailBox, new JLabel("连续连接失败次数"), failTimesSpinner),
                row(new JLabel("选用代理方式："), bySpeedButton, randomButton, circleButton, frontBox, frontCountField),
                row(onlyAnonBox, checkAnonBox),
                row(new JLabel("HTTP测试网页"), httpPageField, new JLabel("标题"), httpTitleField),
                row(new JLabel("SSL测试网页"), sslPageField, new JLabel("标题"), sslTitleField),
                row(downWithProxyBox, downloadProxyField),
                row(testWhenStartBox, autoDownloadBox, alwaysOnTopBox, onClick(new JButton("保存"), this::saveOptions)),
                row(new JLabel("代理网页"), new JScrollPane(proxyPageList), proxyPageField,
                    onClick(new JButton("添加"), () -> {
                        // Each proxy page is stored as {"支持", url}; refreshOptionLists and
                        // downloadProxies both read the URL at index 1.
                        db.addToProxypage(new String[]{"支持", proxyPageField.getText()});
                        refreshOptionLists();
                    }),
                    onClick(new JButton("删除"), () -> {
                        // getSelectedIndices is ascending, and deleting from the end keeps lower
                        // indexes valid. For a selection of {1, 3}, deleting 1 first would shift
                        // the old 3 to 2.
                        int[] selected = proxyPageList.getSelectedIndices();
                        for (int i = selected.length - 1; i >= 0; i--) {
                            db.deleteOneFromProxypage(selected[i]);
                        }
                        refreshOptionLists();
                    })),
                row(new JLabel("排除国家"), countryBox,
                    onClick(new JButton("添加"), () -> {
                        db.addRedCountry((String) countryBox.getSelectedItem());
                        refreshOptionLists();
                    }),
                    new JScrollPane(redCountryList),
                    onClick(new JButton("删除"), () -> {
                        // Removal goes by country name, not by index, so order does not matter
                        // here.
                        for (Object name : redCountryList.getSelectedValuesList()) {
                            db.removeRedCountry(name);
                        }
                        refreshOptionLists();
                    })));
    }

    /**
     * Each click starts a new thread, so repeated clicks can run the same job at once. A failure
     * goes to log4j with its stack trace and to the log area as "<button text>失败：<exception>". The
     * button is returned so it can be passed straight into row(...).
     */
    private <B extends AbstractButton> B onClick(B button, Job job) {
        button.addActionListener(e -> new Thread(() -> {
            try {
                job.run();
            } catch (Exception ex) {
                log.error("", ex);
                writeLog(button.getText() + "失败：" + ex);
            }
        }).start());
        return button;
    }

    private void refreshOptionLists() {
        proxyPageList.setListData(Arrays.stream(db.getProxypageArray()).map(page -> page[1]).toArray());
        redCountryList.setListData(db.getRedCountry());
    }

    private File chooseFile(boolean save) {
        // The chooser opens in the working directory; any result other than approval gives null.
        JFileChooser chooser = new JFileChooser(".");
        int result = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    //启动时按设置验证代理、下载并验证代理
    void startUp() {
        // Both steps run one after the other on the calling thread, and startUp returns only after
        // both finish. Existing proxies are verified first, and then downloadProxies
        // quick-verifies only the new ones.
        if (db.getTestProxyWhenStart()) {
            verifyProxies(allRows(), true);
        }
        if (db.isAutoDownloadVerifyProxy()) {
            downloadProxies();
        }
    }

    /**
     * 从每个代理网页下载代理，全部完成后快速验证新的（“未知”的）代理。
     */
    void downloadProxies() {
        // The counter is static and only read here after joinAll, so it is reset before each run.
        GetHttp.allproxyfound = 0;
        Object[][] pages = db.getProxypageArray();
        // All page threads start before any join, so the pages download concurrently.
        Thread[] threads = new Thread[pages.length];
        for (int i = 0; i < pages.length; i++) {
            threads[i] = new Thread(new GetHttp((String) pages[i][1]));
            threads[i].start();
        }
        joinAll(threads);
        writeLog("共下载到" + GetHttp.allproxyfound + "个代理。");
        // The table is refreshed first so that the rows returned by getUnknownIndexes are on
        // screen while they are quick-verified.
        refreshProxyListTable();
        verifyProxies(db.getUnknownIndexes(), true);
    }

    /**
     * 每行一个线程验证，最多同时db.getTestThread()个，全部结束后排序并保存。
     */
    void verifyProxies(int[] rows, boolean isQuick) {
        verifying = true;
        Thread[] threads = new Thread[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Before each start, the loop polls every 50 ms while the static
            // RunVerify.currentThreadCount is at or above db.getTestThread(). With a limit of 5
            // and 20 rows, the sixth start waits until the counter reads below 5. The limit is
            // re-read on each check.
            while (RunVerify.currentThreadCount >= db.getTestThread()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    log.debug("", e);
                }
            }
            threads[i] = new Thread(new RunVerify(rows[i], isQuick));
            threads[i].start();
        }
        joinAll(threads);
        verifying = false;
        // Sorting must wait until every thread has joined, because the row indexes given to
        // RunVerify refer to the order before the sort. The table is then reloaded from the sorted
        // list and saved.
        db.sortProxylist();
        refreshProxyListTable();
        saveDb();
        writeLog("验证完毕：共" + db.getAllProxyCount() + "个代理，有效的" + db.getAvailableProxyCount()
                + "个，其中支持SSL的" + db.getAvailableSSLProxyCount() + "个。");
    }

    void importProxies(File file) throws IOException {
        if (file != null) {
            // The whole file is read as UTF-8 and passed to db.importProxies as one string;
            // counting and logging the result happen in db.
            db.importProxies(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    void exportProxies(File file) throws IOException {
        if (file == null) {
            return;
        }
        // The first line is dbdotdat.exportKeyword, then one toString line per proxy;
        // ProxyListTest shows that this text imports back to the same list.
        StringBuilder text = new StringBuilder(dbdotdat.exportKeyword).append("\n");
        for (Object ps : db.getProxylist()) {
            text.append(ps).append("\n");
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        writeLog("导出了" + db.getAllProxyCount() + "个代理到" + file);
    }

    void deleteSelectedProxies() {
        // The table has no row sorter, so view rows equal list positions. Rows are removed from
        // the highest index down so earlier indexes stay valid.
        int[] selected = proxyTable.getSelectedRows();
        for (int i = selected.length - 1; i >= 0; i--) {
            db.deleteOneFromProxylist(selected[i]);
        }
        refreshProxyListTable();
    }

    void clearProxies() {
        db.clearProxylist();
        refreshProxyListTable();
    }

    void updateDongtaiwangIP() throws IOException {
        Properties props = new Properties();
        // HpsProxy.conf is read from the working directory on each call; if it is missing, the
        // exception ends the job and onClick logs it.
        try (FileInputStream fis = new FileInputStream("HpsProxy.conf")) {
            props.load(fis);
        }
        Proxy proxy = Proxy.NO_PROXY;
        // The checkbox setting comes from saved db, but the address comes from the field's current
        // text, so an unsaved edit to the address is used.
        if (db.isDownWithProxy()) {
            String[] ipandPort = IPFilter.splitIPandPort(getDownloadProxyIpPort());
            if (ipandPort == null) {
                writeLog("你选择了“用代理下载代理和更新IP国别数据库”选项，但没有正确设置具体使用的代理，请检查“选项”中的相关设置。");
                return;
            }
            // The 2–5 digit check still admits ports above 65535, such as 99999, and
            // InetSocketAddress then throws IllegalArgumentException, which onClick logs.
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ipandPort[0], Integer.parseInt(ipandPort[1])));
        }
        new GetHttps(this, proxy, props.getProperty("DWIP_URL"), "dwip").start();
    }

    void saveOptions() {
        // Text fields are passed as raw strings, and db does its own parsing. OptionsTest shows
        // that text like "abc" raises a message and keeps the old port.
        db.setPort(portField.getText());
        db.setTestThread(testThreadField.getText());
        db.setAllowMaxThreadCountPerProxy((Integer) maxThreadSpinner.getValue());
        db.setMaxConnFailTimes(((Integer) failTimesSpinner.getValue()).byteValue());
        db.setTrackFailTimes(trackFailBox.isSelected());
        // Random maps to 2, rotation to 3, and anything else, including no selection, to 1.
        db.setSwitchProxyMethod(randomButton.isSelected() ? 2 : circleButton.isSelected() ? 3 : 1);
        db.setUseFrontProxy(frontBox.isSelected());
        db.setLimitFastestProxyCount(frontCountField.getText());
        db.setUseOnlyAnonProxy(onlyAnonBox.isSelected());
        db.setCheckAnonOfProxy(checkAnonBox.isSelected());
        db.setHttpTestPage(httpPageField.getText());
        db.setHttpTestPageTitle(httpTitleField.getText());
        db.setSslTestPage(sslPageField.getText());
        db.setSslTestPageTitle(sslTitleField.getText());
        db.setDownWithProxy(downWithProxyBox.isSelected());
        db.setUserDefinedProxy(downloadProxyField.getText());
        db.setTestProxyWhenStart(testWhenStartBox.isSelected());
        db.setAutoDownloadVerifyProxy(autoDownloadBox.isSelected());
        db.setAlwaysOnTop(alwaysOnTopBox.isSelected());
        // Applied to the window right away, not only on the next start.
        setAlwaysOnTop(db.isAlwaysOnTop());
        saveDb();
        writeLog("设置已保存。");
    }

    public void saveDb() {
        // Locking db keeps two saves, such as one from verifyProxies and one from closing the
        // window, from writing the file at the same moment. It also blocks any other code that
        // locks db while serialisation runs. A write failure is logged, not thrown.
        synchronized (db) {
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("HpsProxy.dat"))) {
                oos.writeObject(db);
            } catch (IOException e) {
                writeLog("保存HpsProxy.dat失败：" + e);
            }
        }
    }

    public void writeLog(String s) {
        log.info(s);
        // Callable from any thread: log4j gets the line at once, and the text area is updated on
        // the event thread.
        SwingUtilities.invokeLater(() -> logArea.append(s + "\n"));
    }

    public void refreshProxyListTable() {
        // The rows are copied on the calling thread when the method is called, so the table shows
        // the list as it was then, even if db changes before the event thread runs.
        Object[][] rows = db.getProxylistArray();
        SwingUtilities.invokeLater(() -> proxyTableModel.setDataVector(rows, columnNames));
    }

    /**
     * Leaves the IP and port columns unchanged and updates the others on the event thread by row
     * index.
     */
    public void setProxyTableRow(int row, String status, String responseTime, String country, String anonymity) {
        SwingUtilities.invokeLater(() -> {
            proxyTableModel.setValueAt(status, row, 0);
            proxyTableModel.setValueAt(responseTime, row, 3);
            proxyTableModel.setValueAt(country, row, 4);
            proxyTableModel.setValueAt(anonymity, row, 5);
        });
    }

    public JList getSpeedList() {
        return speedList;
    }

    public String getDownloadProxyFieldText() {
        return downloadProxyField.getText();
    }

    //下载用的代理以它的地址为名
    public String getDownloadProxyIpPort() {
        return getDownloadProxyFieldText();
    }

    public String getDownloadProxyName() {
        return getDownloadProxyFieldText();
    }

    public void setIpDataButton(String text, boolean enabled) {
        ipDataButton.setText(text);
        ipDataButton.setEnabled(enabled);
    }

    public void setDongtaiwangIpButton(boolean enabled) {
        dongtaiwangIpButton.setEnabled(enabled);
    }

    public void setIpDataTimeLabel(String text) {
        ipDataTimeLabel.setText(text);
    }

    public void setDongtaiwangIpTimeLabel(String text) {
        dongtaiwangIpTimeLabel.setText(text);
    }
}

/*
 * Runs Oracle exp exports of the current database, reports their progress, copies each dump and
 * its log to up to two FTP servers, and lists the backups kept locally or remotely. backup does
 * the work for every backup kind: it takes the busy flag, reads settings through getBackupConfig,
 * creates directories with ensureDirs, starts exp, polls the dump file for progress and calls
 * backupToRemote for each configured server. Settings are stored as system properties, read by
 * getBackupConfig and written by setBackupConfig. Backup files are named by start time plus a type
 * suffix, and the listing methods parse that name to rebuild the time and type.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.progress.ProgressService;
import com.gd.magic.property.PropertyService;
import com.gd.magic.util.FileUtil;
import com.gd.magic.util.FormatUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * 数据库备份服务
 * 
 */
public class BackupService {

    /*
     * 备份文件名和日志名格式 _cur.dmp _inc.dmp前台可以通过文件名获得备份时间
     */
    static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        // SimpleDateFormat keeps parse state and is not safe to share between threads, so each
        // thread gets its own instance; the pattern yields a 19-character stamp such as
        // 2007-05-14-12-10-00, which the listing methods cut back out by position.
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        }
    };

    static Logger logger = Logger.getLogger(BackupService.class);

    /**
     * The three TYPE values are passed as exp's inctype argument for whole-database exports by
     * fullBackup, incrementalBackup and cumulativeBackup.
     */
    public final static String TYPE_COMPLETE = "complete";

    public final static String TYPE_INCREMENTAL = "incremental";

    public final static String TYPE_CUMULATIVE = "cumulative";

    /**
     * Runs a full backup through the factory proxy rather than a plain instance.
     */
    public static void main(String[] args) {
        MagicFactory.getProxy(BackupService.class).fullBackup();
    }

    ProgressService progressService = MagicFactory.getService(ProgressService.class);

    // 备份临时文件路径,日志输出文件
    private String backupLogDir = MagicFactory.getAppContext().getRealPath("workspace/log/backup");

    JdbcService jdbcService = MagicFactory.getService(JdbcService.class);

    // 属性服务
    PropertyService propertyService = MagicFactory.getService(PropertyService.class);

    /**
     * Name of the running backup, or null when idle; backup sets it under a lock on this instance
     * and clears it in its finally block, so one instance runs at most one backup at a time.
     */
    private String currentBackup = null;

    /**
     * suffix becomes part of both file names. A non-null owner exports just that schema and leaves
     * incType unused; otherwise incType is sent as inctype for the whole database. Throws if
     * another backup is running or if no dump file appears.
     */
    public void backup(String backupName, String suffix, String incType, String owner) {

        synchronized (this) {
            // A second caller fails at once with the running backup's name instead of waiting.
            if (currentBackup != null) {
                throw new MagicException("系统正在" + currentBackup + "中，请稍后");
            }
            currentBackup = backupName;
        }

        try {
            DbDef def = jdbcService.getCurrentDb();

            // The SID is everything after the last colon of the JDBC URL, e.g.
            // jdbc:oracle:thin:@host:1521:ORCL gives ORCL, and it is used as the connect
            // identifier user@sid.
            String username = def.getUsername(), // 用户名
            password = def.getPassword(), // 密码
            sid = def.getUrl().substring(def.getUrl().lastIndexOf(':') + 1); // SID

            BackupConfig config = this.getBackupConfig();
            ensureDirs();

            // 已经配置FTP数目
            int ftpCount = 0;
            // A non-null ftp address counts as a configured server; the count decides how much of
            // the progress bar the export phase may use.
            if (config.getFtp1() != null) {
                ftpCount++;
            }
            if (config.getFtp2() != null) {
                ftpCount++;
            }

            // -----备份开始
            Date date = new Date();
            String dateStr = dateFormat.get().format(date);
            String fileSeparator = FileUtil.getFileSlash(); // 当前文件系统分隔符

            // Dump and log share one base name, e.g. localDir/2007-05-14-12-10-00_full, with .dmp
            // and .log appended when the exp arguments are built; the log goes under backupLogDir
            // instead of the backup directory.
            String fileName = config.getLocalDir() + fileSeparator + dateStr + suffix, // 本地文件名,不含.dmp
            logName = backupLogDir + fileSeparator + dateStr + suffix; // 本地日志文件名,不含.log

            Long progressKey = progressService.init(logger, "现在开始" + backupName + ",导出文件名为:" + fileName);
            // 调用exp导出,密码由exp从标准输入读取,不出现在命令行上;exp的输出已写入日志文件
            Process process = null;
            try {
                String[] cmd;
                if (owner != null) {
                    // 按用户导出数据
                    cmd = new String[] { "exp", username + "@" + sid, "owner=" + owner,
                                    "file=" + fileName + ".dmp", "log=" + logName + ".log" };
                } else {
                    // 导出整个数据库
                    cmd = new String[] { "exp", username + "@" + sid,
                                            "inctype=" + incType, "file=" + fileName + ".dmp",
                                            "log=" + logName + ".log" };
                }
                // Console output is thrown away because exp writes its own log through the log=
                // argument; closing stdin after the single password line gives exp end of input.
                process = new ProcessBuilder(cmd).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                OutputStream input = process.getOutputStream();
                input.write((password + "\n").getBytes());
                input.close();
            } catch (IOException e) {
                // If exp cannot be started, the trace is printed and process stays null, so the
                // file-existence check below decides the outcome.
                e.printStackTrace();
            }

            File file = new File(fileName + ".dmp");
            // 先用固定的时间.10秒钟
            int progress = 0;
            // Ten fixed steps of ten seconds move progress from 1 to 10 before the dump file is
            // checked, so every backup takes at least 100 seconds.
            for (int i = 0; i < 10; i++) {
                progressService.update(logger, progressKey, ++progress, "正在" + backupName + ",文件" + fileName
                        + ".dmp");
                try {
                    Thread.sleep(10 * 1000);
                } catch (Exception e) {
                }
            }

            // The dump must exist after those 100 seconds or the backup fails; the finally block
            // still clears the busy flag.
            if (!file.exists()) {
                throw new MagicException(backupName + "失败");
            }

            // Each configured FTP server reserves 20 points for its upload: no server leaves 100
            // for the export, one leaves 80 and two leave 60.
            int maxProgress = 100;
            if (ftpCount == 1) {
                maxProgress = 80;
            } else if (ftpCount == 2) {
                maxProgress = 60;
            }

            // 余下进度：exp已结束且备份文件长度不发生变化，即备份完成。备份文件正在写入,长度在不断增加
            long fileLength = 0;
            // Polls every two seconds and stops only when exp has exited and the size equals the
            // size seen two seconds earlier. Because fileLength starts at 0, a non-empty file
            // always takes at least one round. Example: with exp finished and sizes of 5 MB, 9 MB
            // and 9 MB, the loop exits on the third check.
            while (file.length() != fileLength || (process != null && process.isAlive())) {
                ++progress;
                // The counter rises by one per poll, but the shown value is capped at maxProgress
                // - 1, e.g. 79 with one server, so the bar never enters the upload share while exp
                // is still writing.
                progressService.update(logger, progressKey, progress >= maxProgress ? maxProgress - 1
                        : progress, "正在" + backupName + ",文件" + fileName + ".dmp,大小"
                        + FormatUtil.formatNumber("#,##0.###", file.length() / 1000000.0) + "M");
                fileLength = file.length();
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            }
            // Jumps to the start of the upload share however far the polling got.
            progress = maxProgress;

            // 上传FTP
            if (config.getFtp1() != null) {
                // The message shows the current value before 20 is added: with two servers, ftp1
                // shows 60, ftp2 shows 80 and the end shows 100. An upload failure throws out of
                // backup before 100 is reached.
                progressService.update(logger, progressKey, progress, "正在向ftp1上传备份文件");
                progress += 20;
                // Dump first, then log, and backupToRemote opens a separate connection for each.
                backupToRemote(fileName + ".dmp", 1);
                backupToRemote(logName + ".log", 1);
            }

            if (config.getFtp2() != null) {
                progressService.update(logger, progressKey, progress, "正在向ftp2上传备份文件");
                progress += 20;
                backupToRemote(fileName + ".dmp", 2);
                backupToRemote(logName + ".log", 2);
            }

            // -----备份完成
            progressService.update(logger, progressKey, 100, backupName + "完成");
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            logger.debug(backupName + "完成");
        } finally {
            // Runs on success and on any exception, so a failed backup does not block later ones.
            currentBackup = null;
        }
    }

    /**
     * 备份当前数据库,导出文件名为：当前时间+_cur.dmp
     * 
     */
    public void backupCurrentData() {
        // Exports only the schema of the connected user by passing that user's name as owner;
        // incType is null because the owner branch of backup does not use it. Files get the _cur
        // suffix.
        DbDef def = jdbcService.getCurrentDb();

        String username = def.getUsername(); // 用户名

        this.backup("当前数据备份", "_cur", null, username);
    }

    /**
     * 使用ftp备份
     * 
     * @param backupFile
     *            备份文件名（完整路径名）
     * @param ftpIndex
     *            ftp服务器编号，1表示第一台，2表示第二台
     */
    public void backupToRemote(String backupFile, int ftpIndex) {
        // 备份
        FTPClient ftp = new FTPClient();

        // Declared outside the try so the IOException handler can name the server in its message.
        String ftpUrl = null;

        try {
            BackupConfig config = this.getBackupConfig();

            String ftpDir = null, ftpUser = null, ftpPass = null;

            // Selects the four settings of server 1 or 2; any other index throws before
            // connecting.
            if (ftpIndex == 1) {
                ftpUrl = config.getFtp1();
                ftpDir = config.getRemoteDir1();
                ftpUser = config.getUser1();
                ftpPass = config.getPassword1();
            } else if (ftpIndex == 2) {
                ftpUrl = config.getFtp2();
                ftpDir = config.getRemoteDir2();
                ftpUser = config.getUser2();
                ftpPass = config.getPassword2();
            } else {
                throw new MagicException("没有定义ftp服务器" + ftpIndex);
            }

            // After each FTP step the last reply code is checked, and a non-positive reply
            // disconnects and throws with that code, so the sequence of connect, login, directory
            // change and upload stops at the first failure.
            ftp.connect(ftpUrl);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                throw new MagicException("连接" + ftpUrl + "失败，错误代码" + ftp.getReplyCode());
            }

            // 用户名/登录
            ftp.login(ftpUser, ftpPass);

            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                throw new MagicException("登陆失败,用户名/密码错误，错误代码" + ftp.getReplyCode());
            }

            ftp.changeWorkingDirectory(ftpDir);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                throw new MagicException("未发现路径" + ftpDir + "，错误代码" + ftp.getReplyCode());
            }

            // The file is stored under its base name in the remote directory, e.g.
            // 2007-05-14-12-10-00_full.dmp, in binary mode so the dump bytes are not changed by
            // line-ending conversion; the local stream is closed even if storeFile throws.
            File file = new File(backupFile);
            BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
            try {
                ftp.storeFile(file.getName(), input);
            } finally {
                input.close();
            }
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                throw new MagicException("上传失败，错误代码" + ftp.getReplyCode());
            }
            ftp.logout();
            ftp.disconnect();
        } catch (IOException e) {
            // On an I/O error the connection is closed quietly if still open, and the error is
            // rethrown wrapped with the server address.
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException f) {
                    // do nothing
                }
            }
            throw new MagicException(ftpUrl + "通信失败", e);
        }
    }

    /**
     * Creates the configured local backup directory and the log directory if they are absent; each
     * failure is wrapped with its own message.
     */
    private void ensureDirs() {
        try {
            // 建立备份目录
            File localDir = new File(getBackupConfig().getLocalDir());
            if (!localDir.exists()) {
                localDir.mkdirs();
            }
        } catch (Exception e) {
            throw new MagicException("创建数据库备份目录失败", e);
        }
        try {
            // 建立日志目录
            File logDir = new File(backupLogDir);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
        } catch (Exception e1) {
            throw new MagicException("创建数据库备份日志目录失败", e1);
        }
    }

    /**
     * 累积增量备份,导出文件名为：当前时间+_cum.dmp
     * 
     */
    public void cumulativeBackup() {
        this.backup("累积增量备份", "_cum", TYPE_CUMULATIVE, null);
    }

    /**
     * 完全备份,导出文件名为：当前时间+_full.dmp
     */
    public void fullBackup() {
        this.backup("完全备份", "_full", TYPE_COMPLETE, null);
    }

    /**
     * Builds a new config on every call from the current database and the system properties, so
     * values saved by setBackupConfig apply to the next call.
     */
    public BackupConfig getBackupConfig() {
        BackupConfig backupConfig = new BackupConfig();

        // 数据库SID
        DbDef def = jdbcService.getCurrentDb();

        // dbName is taken the same way as the SID in backup: the text after the last colon of the
        // URL.
        backupConfig.dbName = def.getUrl().substring(def.getUrl().lastIndexOf(':') + 1);

        // 读取配置的备份目录
        backupConfig.setLocalDir(propertyService.getSystemPropertyValue("backup.localDir"));
        // The local directory falls back from the backup.localDir property to the database
        // definition's backup directory and then to the working directory '.'.
        if (backupConfig.getLocalDir() == null) {
            backupConfig.setLocalDir(jdbcService.getCurrentDb().getBackupDir());
        }
        if (backupConfig.getLocalDir() == null) {
            backupConfig.setLocalDir(".");
        }

        // FTP settings are copied without defaults; a null backup.ftp.N means server N is not
        // configured, which backup and getRemoteBackupFiles test.
        backupConfig.setFtp1(propertyService.getSystemPropertyValue("backup.ftp.1"));
        backupConfig.setRemoteDir1(propertyService.getSystemPropertyValue("backup.remoteDir.1"));
        backupConfig.setUser1(propertyService.getSystemPropertyValue("backup.user.1"));
        backupConfig.setPassword1(propertyService.getSystemPropertyValue("backup.password.1"));

        backupConfig.setFtp2(propertyService.getSystemPropertyValue("backup.ftp.2"));
        backupConfig.setRemoteDir2(propertyService.getSystemPropertyValue("backup.remoteDir.2"));
        backupConfig.setUser2(propertyService.getSystemPropertyValue("backup.user.2"));
        backupConfig.setPassword2(propertyService.getSystemPropertyValue("backup.password.2"));

        return backupConfig;
    }

    public String getBackupLogDir() {
        return backupLogDir;
    }

    /**
     * 从本地硬盘读取备份文件列表
     * 
     */
    public Collection getLocalBackupFiles() {
        // Pairs each dump in the local directory with the log of the same base name in the log
        // directory, giving one BackupFileInfo per backup. The map is keyed by base name, e.g.
        // 2007-05-14-12-10-00_cum, so a log without a dump still yields an entry that has only the
        // log name. Any exception becomes one generic error without the cause.
        try {
            // 先检查本地文件是否存在
            ensureDirs();

            HashMap map = new HashMap();
            BackupFileInfo info = null;
            BackupConfig config = this.getBackupConfig();

            /*
             * 读取本地备份文件
             */
            File[] files = new File(config.getLocalDir()).listFiles();
            ArrayList backupFiles = new ArrayList(files.length);
            for (int i = files.length - 1; i >= 0; i--) {
                // 文件名长度必须等于27或28:如：2007-05-14-12-10-00_cum.log
                String fileName = files[i].getName();
                // A name is 19 date characters, an underscore, a 3- or 4-letter type and an
                // extension: _cum.dmp and _inc.dmp give 27 characters and _full.dmp gives 28. The
                // type is read between position 20 and the last dot.
                if (fileName.length() == 27 || fileName.length() == 28) {
                    String dateStr = fileName.substring(0, 19);
                    int index = fileName.lastIndexOf(".");
                    String typeName = fileName.substring(20, index); // 如：cum
                    String ext = fileName.substring(index + 1); // 扩展名为.dmp
                    // 或.log

                    if (ext.equals("dmp")) {
                        // Names whose first 19 characters do not parse with the timestamp pattern
                        // are skipped.
                        Date backupDate = null;
                        try {
                            backupDate = dateFormat.get().parse(dateStr);
                        } catch (ParseException e) {
                            continue;
                        }

                        // Only cum, inc and full are listed; a _cur dump has a valid length but
                        // does not pass this test.
                        if (typeName.equals("cum") || typeName.equals("inc") || typeName.equals("full")) {
                            info = (BackupFileInfo) map.get(fileName.substring(0, index));
                            if (info == null) {
                                info = new BackupFileInfo();
                                info.setBackupTime(backupDate);
                                info.setType(typeName);
                                backupFiles.add(info);
                                map.put(fileName.subSequence(0, index), info);
                            }
                            // Name and size are set outside the null check, so they are filled
                            // whether the entry was just created or already existed.
                            info.setFileName(fileName);
                            info.setSize(files[i].length());
                        }
                    }
                }
            }

            /*
             * 读取本地日志文件
             */
            files = new File(getBackupLogDir()).listFiles();
            // A second pass over the log directory with the same name rules attaches log names to
            // entries from the first pass or adds log-only entries.
            for (int i = files.length - 1; i >= 0; i--) {
                // 文件名长度必须等于27或28:如：2007-05-14-12-10-00_cum.log
                String fileName = files[i].getName();
                if (fileName.length() == 27 || fileName.length() == 28) {
                    String dateStr = fileName.substring(0, 19);
                    int index = fileName.lastIndexOf(".");
                    String typeName = fileName.substring(20, index); // 如：cum
                    String ext = fileName.substring(index + 1); // 扩展名为.dmp
                    // 或.log

                    if (ext.equals("log")) {
                        Date backupDate = null;
                        try {
                            backupDate = dateFormat.get().parse(dateStr);
                        } catch (ParseException e) {
                            continue;
                        }

                        if (typeName.equals("cum") || typeName.equals("inc") || typeName.equals("full")) {
                            info = (BackupFileInfo) map.get(fileName.substring(0, index));
                            if (info == null) {
                                info = new BackupFileInfo();
                                info.setBackupTime(backupDate);
                                info.setType(typeName);
                                backupFiles.add(info);
                                map.put(fileName.subSequence(0, index), info);
                            }
                            info.setLogFileName(fileName);
                        }
                    }
                }
            }

            // Entries appear in reverse listing order, dumps first and then log-only entries.
            return backupFiles;
        } catch (Exception e) {
            throw new MagicException("读取备份文件列表错误！");
        }
    }

    /**
     * 从FTP读取备份文件列表
     * 
     * @param ftpIndex
     *            ftp序号，1表示ftp1，2表示ftp2
     */
    public Collection getRemoteBackupFiles(int ftpIndex) {
        // Unlike backupToRemote, every failure here returns an empty list instead of throwing,
        // including an unknown index, an unconfigured server, a refused step or any Throwable, so
        // an empty list also stands for any error.
        FTPClient ftp = new FTPClient();

        FTPFile[] ftpFiles = null;
        try {
            BackupConfig config = this.getBackupConfig();
            String ftpUrl = null, ftpDir = null, ftpUser = null, ftpPass = null;

            if (ftpIndex == 1) {
                ftpUrl = config.getFtp1();
                ftpDir = config.getRemoteDir1();
                ftpUser = config.getUser1();
                ftpPass = config.getPassword1();
            } else if (ftpIndex == 2) {
                ftpUrl = config.getFtp2();
                ftpDir = config.getRemoteDir2();
                ftpUser = config.getUser2();
                ftpPass = config.getPassword2();
            } else {
                return Collections.EMPTY_LIST;
            }

            if (ftpUrl == null) {
                return Collections.EMPTY_LIST;
            }

            ftp.connect(ftpUrl);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                return Collections.EMPTY_LIST;
            }

            // 用户名/登录
            ftp.login(ftpUser, ftpPass);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                return Collections.EMPTY_LIST;
            }

            ftp.changeWorkingDirectory(ftpDir);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                return Collections.EMPTY_LIST;
            }

            // 读取备份目录
            ftpFiles = ftp.listFiles();
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                return Collections.EMPTY_LIST;
            }
            ftp.logout();
            ftp.disconnect();
        } catch (Throwable e) {
            e.printStackTrace();
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException f) {
                    // do nothing
                }
            }
            return Collections.EMPTY_LIST;
        }

        FTPFile file = null;
        BackupFileInfo info = null;
        // Remote entries carry only the time and type parsed from the dump name, with no file
        // name, size or log pairing, and each dump gives its own entry.
        ArrayList backupFiles = new ArrayList(ftpFiles.length);
        /*
         * 读取备份文件
         */
        for (int i = ftpFiles.length - 1; i >= 0; i--) {
            file = ftpFiles[i];
            // 文件名长度必须等于27或28:如：2007-05-14-12-10-00_cum.dmp
            String fileName = file.getName();
            if (fileName.length() == 27 || fileName.length() == 28) {
                String dateStr = fileName.substring(0, 19);
                int index = fileName.lastIndexOf(".");
                String typeName = fileName.substring(20, index); // 如：cum
                String ext = fileName.substring(index + 1); // 扩展名为.dmp
                // 或.log

                if (ext.equals("dmp")) {
                    Date backupDate = null;
                    try {
                        backupDate = dateFormat.get().parse(dateStr);
                    } catch (ParseException e) {
                        continue;
                    }

                    if (typeName.equals("cum") || typeName.equals("inc") || typeName.equals("full")) {
                        info = new BackupFileInfo();
                        info.setBackupTime(backupDate);
                        info.setType(typeName);
                        backupFiles.add(info);
                    }
                }
            }
        }

        return backupFiles;
    }

    /**
     * 增量备份,导出文件名为：当前时间+_inc.dmp
     */
    public void incrementalBackup() {
        this.backup("增量备份", "_inc", TYPE_INCREMENTAL, null);
    }

    /**
     * Writes each field to its system property. backup.localDir is stored before the null check,
     * so a null directory is saved as null and later resolved by the fallbacks in getBackupConfig,
     * while only the passed object is changed to '.'.
     */
    public void setBackupConfig(BackupConfig backupConfig) {
        // 设置备份目录
        propertyService.setSystemProperty("backup.localDir", backupConfig.getLocalDir());
        if (backupConfig.getLocalDir() == null) {
            backupConfig.setLocalDir(".");
        }

        propertyService.setSystemProperty("backup.ftp.1", backupConfig.getFtp1());
        propertyService.setSystemProperty("backup.remoteDir.1", backupConfig.getRemoteDir1());
        propertyService.setSystemProperty("backup.user.1", backupConfig.getUser1());
        propertyService.setSystemProperty("backup.password.1", backupConfig.getPassword1());

        propertyService.setSystemProperty("backup.ftp.2", backupConfig.getFtp2());
        propertyService.setSystemProperty("backup.remoteDir.2", backupConfig.getRemoteDir2());
        propertyService.setSystemProperty("backup.user.2", backupConfig.getUser2());
        propertyService.setSystemProperty("backup.password.2", backupConfig.getPassword2());
    }

    /**
     * Checks that a server accepts the connection, login and directory change with the given
     * values, using the same reply checks as backupToRemote but uploading nothing; returns an
     * empty string on success and throws otherwise.
     */
    public String testFtp(String ftpUrl, String backupDir, String userName, String password) {
        FTPClient ftp = new FTPClient();

        try {
            ftp.connect(ftpUrl);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                throw new MagicException("连接" + ftpUrl + "失败，错误代码" + ftp.getReplyCode());
            }

            // 用户名/登录
            ftp.login(userName, password);

            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                throw new MagicException("登陆失败,用户名/密码错误，错误代码" + ftp.getReplyCode());
            }

            ftp.changeWorkingDirectory(backupDir);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                throw new MagicException("未发现路径" + backupDir + "，错误代码" + ftp.getReplyCode());
            }
            ftp.logout();
            ftp.disconnect();
        } catch (IOException e) {
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException f) {
                    // do nothing
                }
            }
            throw new MagicException(ftpUrl + "通信失败", e);
        }

        return "";
    }
}

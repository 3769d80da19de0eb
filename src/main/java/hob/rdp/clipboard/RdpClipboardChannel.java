package hob.rdp.clipboard;

import hob.audio.ImageStreamDecoder;
import hob.awt.AwtClipboardAccess;
import hob.awt.AwtClipboardHelper;
import hob.awt.ImageLoadTracker;
import hob.cuc.ByteReader;
import hob.cuc.ByteUtils;
import hob.cuc.ByteWriter;
import hob.cuc.ChannelListener;
import hob.cuc.EnvironmentSource;
import hob.cuc.Features;
import hob.cuc.PixelConverter;
import hob.cuc.PixelFormat;
import hob.cuc.PlistNode;
import hob.cuc.RdpMessage;
import hob.cuc.SystemUtils;
import hob.event.EventQueue;
import hob.event.SessionEvent;
import hob.event.SysEventHandler;
import hob.rdp.ca_virtualchannel;
import hob.rdp.ui.color.ColorConverters;

import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

final class RdpClipboardChannel extends ca_virtualchannel implements ChannelListener, SysEventHandler, ProtocolHandler, ClipboardOwner, Transferable {
    private static DebugLog logger;
    private static int sessionCounter;
    private static final DataFlavor rtfFlavor;
    private static final DataFlavor richTextFlavor;
    private static final DataFlavor htmlFlavor;
    private static final DataFlavor imageFlavor;
    private static final DataFlavor pngFlavor;
    private static final DataFlavor tiffFlavor;
    private static final DataFlavor jpegFlavor;
    private static final DataFlavor fileListFlavor;
    private static final DataFlavor kdeUriListFlavor;
    private static final DataFlavor gnomeFilesFlavor;
    private static final DataFlavor uriListFlavor;
    private static final DataFlavor urlFlavor;
    private static final byte[] emptyBytes;
    private static final EmptyTransferable emptyTransferable;
    private final boolean traceEnabled;
    private final String ownerTag;
    private final String logPrefix;
    private final boolean fullSupport;
    private final RdpSession session;
    private NativeNotif nativeNotifier;
    private boolean tempDirResolved;
    private String tempDir;
    private String localDirPrefix;
    private String remoteDirPrefix;
    private int capsVersion;
    private int capFlags;
    private final Vector pendingRequests;
    private boolean awaitingFormatList;
    private int formatListRejects;
    private int pendingDataRequests;
    private Clipboard systemClipboard;
    private Object savedOwnership;
    private DataFlavor[] offeredFlavors;
    private Object[] cachedData;
    private int[] flavorIdMap;
    private int lastFormatId;
    private byte[] lastData;
    private volatile int generation;
    private int lastFormatCount;
    private final Component panel;
    private int[] serverFormatIds;
    private String[] serverFormatNames;
    private byte[][] serverDataCache;
    private int serverFormatCount;
    private volatile boolean renderPending;
    private long lastActivityTime;
    private boolean initialized;
    private boolean enabled;
    private int modeSetting;
    private int formatMask;
    private boolean sessionActive;
    private boolean syncS2cNeeded;
    private boolean syncC2sNeeded;
    private boolean forcedSyncC2s;
    private boolean emptyClipboardMode;
    private static final char[] zeroChars;
    private static final byte[] nullTerminator;
    private Vector asyncQueue;
    private static Object owner;
    private static final Vector sessionRegistry;
    private int clientFormatCount;
    static {
        logger = new DebugLog();
        rtfFlavor = createFlavor("text/rtf; class=\"[B\"", null);
        richTextFlavor = createFlavor("text/richtext; class=java.lang.String", null);
        htmlFlavor = createFlavor("text/html; class=java.lang.String", null);
        imageFlavor = createFlavor("image/x-java-image; class=java.awt.Image", "Image");
        pngFlavor = createFlavor("image/png; class=java.io.InputStream", "PNG");
        tiffFlavor = createFlavor("image/tiff; class=java.io.InputStream", "TIFF");
        jpegFlavor = createFlavor("image/jpeg; class=java.io.InputStream", "JPEG");
        fileListFlavor = createFlavor("application/x-java-file-list; class=java.util.List", null);
        kdeUriListFlavor = createFlavor("application/x-kde-urilist; class=java.io.InputStream", null);
        gnomeFilesFlavor = createFlavor("x-special/gnome-copied-files; class=java.io.InputStream", null);
        uriListFlavor = createFlavor("text/uri-list; class=java.lang.String", null);
        urlFlavor = createFlavor("application/x-java-url; class=java.net.URL", null);
        emptyBytes = new byte[0];
        nullTerminator = new byte[1];
        if (Features.isWindows()) {
            removeFlavorMapping(DataFlavor.stringFlavor, "UniformResourceLocator");
            removeFlavorMapping(htmlFlavor, "UniformResourceLocator");
        }
        emptyTransferable = new EmptyTransferable();
        zeroChars = new char[]{48,48,48,48,48,48,48,48,48,48};
        sessionRegistry = new Vector();
    }
    private static void removeFlavorMapping(final DataFlavor idd_flavor, final String idd_nativeName) {
        FlavorMap iv_map = SystemFlavorMap.getDefaultFlavorMap();
        if (!(iv_map instanceof SystemFlavorMap)) {
            return;
        }
        AwtClipboardAccess iv_access = AwtClipboardHelper.getInstance();
        SystemFlavorMap iv_systemmap = (SystemFlavorMap)iv_map;
        List iv_natives = iv_access.getNatives(iv_systemmap, idd_flavor);
        if (iv_natives == null) {
            return;
        }
        Vector iv_kept = null;
        ListIterator iv_it = iv_natives.listIterator();
        while (iv_it.hasNext()) {
            String iv_native;
            if (!(iv_native = (String)iv_it.next()).equals(idd_nativeName)) {
                if (iv_kept == null) {
                    iv_kept = new Vector();
                }
                iv_kept.add(iv_native);
            }
        }
        if (iv_kept == null) {
            return;
        }
        iv_access.setNatives(iv_systemmap, idd_flavor, ByteUtils.toArray(iv_kept));
    }
    static RdpClipboardChannel createForSession(final RdpSession idd_session) {
        final boolean iv_fullSupport;
        switch (idd_session.getIntOption("CLIPBOARD", 0)) {
        case 0: {
            return null;
        }
        default: {
            iv_fullSupport = false;
            break;
        }
        case 2: {
            iv_fullSupport = true;
            break;
        }
        }
        SystemUtils.setProperty("awt.datatransfer.clipboard.poll.interval", String.valueOf(1000));
        final RdpClipboardChannel iv_channel = new RdpClipboardChannel(iv_fullSupport, idd_session);
        idd_session.addChannel(iv_channel);
        return iv_channel;
    }
    private RdpClipboardChannel(final boolean idd_fullSupport, final RdpSession idd_session) {
        super("cliprdr", 1151336448);
        this.enabled = true;
        this.modeSetting = 1;
        this.formatMask = 6;
        this.asyncQueue = new Vector();
        this.fullSupport = idd_fullSupport;
        this.session = idd_session;
        this.pendingRequests = new Vector();
        this.flavorIdMap = new int[13];
        this.panel = new Panel();
        this.traceEnabled = idd_session.isOptionSet("PROBLEMSNAPSHOT");
        final String iv_name = this.session.getName();
        final int iv_id = RdpClipboardChannel.sessionCounter++;
        this.ownerTag = new StringBuffer().append('[').append(iv_id).append(',').append(iv_name).append(']').toString();
        this.logPrefix = new StringBuffer().append("#CLIP").append('[').append(iv_id).append(',').append(iv_name).append("]: ").toString();
    }
    private static String ownerTagOf(final RdpClipboardChannel idd_rc) {
        if (idd_rc == null) {
            return null;
        }
        return idd_rc.ownerTag;
    }
    private void logLine(final String idd_message) {
        RdpClipboardChannel.logger.log(new StringBuffer().append(this.logPrefix).append(idd_message).toString());
    }
    public static String[] getLogLines() {
        return RdpClipboardChannel.logger.getLines();
    }
    private static String existingPath(final String idd_path) {
        if (idd_path == null) {
            return null;
        }
        final File iv_file;
        if (!(iv_file = new File(idd_path)).exists()) {
            return null;
        }
        return SystemUtils.pathOf(iv_file);
    }
    private static String joinWindowsPath(final String idd_dir, final String idd_sub) {
        if (idd_dir.endsWith("\\")) {
            if (!idd_sub.startsWith("\\")) {
                return new StringBuffer().append(idd_dir).append(idd_sub).toString();
            }
            return new StringBuffer().append(idd_dir).append(idd_sub.substring(1)).toString();
        }
        else {
            if (idd_sub.startsWith("\\")) {
                return new StringBuffer().append(idd_dir).append(idd_sub).toString();
            }
            return new StringBuffer().append(idd_dir).append("\\").append(idd_sub).toString();
        }
    }
    private String resolveTempDir() {
        if (this.tempDirResolved) {
            return this.tempDir;
        }
        String iv_local = null;
        String iv_localPrefix = null;
        String iv_remote = null;
        if (this.fullSupport) {
            final RdpSession iv_session = this.session;
            EnvironmentSource iv_env;
            if ((iv_env = iv_session.getEnvironment()) != null) {
                if ((iv_local = existingPath(iv_env.getEnvironmentValue("TEMP"))) == null) {
                    iv_local = existingPath(iv_env.getEnvironmentValue("TMP"));
                }
            }
            File iv_file;
            if (iv_local == null || !(iv_file = new File(iv_local)).exists()) {
                iv_local = new StringBuffer().append(iv_session.getHomeDir()).append(File.separator).append("temp").toString();
                if (!(iv_file = new File(iv_local)).exists() && !iv_file.mkdirs()) {
                    iv_local = null;
                }
            }
            if (iv_local != null) {
                final String iv_mountMode = iv_session.getMountMode();
                String iv_localtarget = null;
                String iv_target = null;
                if (iv_mountMode.equals("never")) {
                    iv_localtarget = iv_local;
                    iv_target = iv_session.mapLocalPath(iv_localtarget, null, "ms", true);
                }
                else {
                    final File iv_root;
                    if ((iv_root = SystemUtils.rootOf(iv_file)) != null) {
                        iv_localtarget = iv_root.getPath();
                        iv_target = iv_session.mapLocalPath(iv_localtarget, iv_localtarget, "ms", false);
                    }
                }
                if (iv_target == null || iv_localtarget == null) {
                    iv_local = null;
                }
                else {
                    // the mapped target has the form \\host\share\path
                    int iv_hostoffs;
                    if ((iv_hostoffs = iv_target.indexOf("\\\\")) >= 0) {
                        int iv_shareoffs;
                        if ((iv_shareoffs = iv_target.indexOf("\\", iv_hostoffs + 2)) >= 0) {
                            int iv_pathoffs;
                            if ((iv_pathoffs = iv_target.indexOf("\\", iv_shareoffs + 1)) >= 0) {
                                iv_localPrefix = joinWindowsPath(iv_local, "\\");
                                final String iv_share = iv_target.substring(iv_shareoffs + 1, iv_pathoffs);
                                final String iv_sharepath = iv_target.substring(iv_pathoffs + 1);
                                final String iv_subdir = iv_local.substring(iv_localtarget.length());
                                iv_remote = new StringBuffer().append(iv_share).append(":\\").toString();
                                if (iv_sharepath.length() > 0) {
                                    iv_remote = joinWindowsPath(iv_remote, iv_sharepath);
                                }
                                if (iv_subdir.length() > 0) {
                                    iv_remote = joinWindowsPath(iv_remote, iv_subdir);
                                }
                                iv_local = iv_remote.replace(File.separatorChar, '\\');
                                iv_remote = joinWindowsPath(iv_local, "\\");
                            }
                        }
                    }
                }
            }
        }
        this.tempDirResolved = true;
        this.tempDir = iv_local;
        this.localDirPrefix = iv_localPrefix;
        this.remoteDirPrefix = iv_remote;
        return iv_local;
    }
    @Override
    protected final void event_connected(final String idd_servername) {
        super.event_connected(idd_servername);
        this.resolveTempDir();
        this.capsVersion = 1;
        this.capFlags = 1;
    }
    private void releaseClipboard() {
        if (!this.initialized) {
            return;
        }
        this.initialized = false;
        final boolean iv_hadown;
        synchronized (this) {
            iv_hadown = this.offeredFlavors != null;
            this.offeredFlavors = null;
        }
        final NativeNotif iv_notifier = this.nativeNotifier;
        this.session.getClipboardRegistry().unregister(this);
        if (iv_notifier != null) {
            iv_notifier.close();
            this.nativeNotifier = null;
        }
        else {
            if (this.systemClipboard != null) {
                final Clipboard iv_systemclip = this.systemClipboard;
                final Object iv_oldowner;
                if ((iv_oldowner = this.savedOwnership) != null) {
                    AwtClipboardHelper.getInstance().swapOwner(iv_systemclip, iv_oldowner);
                    this.savedOwnership = null;
                }
                if (iv_hadown) {
                    final StringSelection iv_empty = new StringSelection("");
                    iv_systemclip.setContents(iv_empty, iv_empty);
                }
                this.systemClipboard = null;
            }
        }
        unregisterSession(this);
        clearCurrentOwner(this);
    }
    @Override
    protected final void event_disconnecting() {
        this.releaseClipboard();
    }
    @Override
    protected final void event_disconnected() {
        this.releaseClipboard();
    }
    private boolean isCurrentOwner() {
        if (this.serverFormatIds != null) {
            if (currentOwner() == this) {
                return true;
            }
        }
        return false;
    }
    private boolean isActiveOwner() {
        if (this.serverFormatIds == null) {
            return false;
        }
        RdpClipboardChannel iv_owner;
        if ((iv_owner = currentOwner()) != null) {
            if (iv_owner == this) {
                return true;
            }
        }
        else {
            final NativeNotif iv_notifier;
            if ((iv_notifier = this.nativeNotifier) != null) {
                return iv_notifier.isProvider();
            }
            if (!this.emptyClipboardMode) {
                return true;
            }
        }
        return false;
    }
    private boolean isFormatAllowed(final int idd_mode) {
        if (!this.enabled) {
            return true;
        }
        final int iv_modeFlag = this.sessionActive ? 2 : 1;
        if ((this.formatMask & iv_modeFlag << idd_mode) != 0) {
            return true;
        }
        return false;
    }
    @Override
    protected final int data_received(final byte[] idd_buffer, final int idd_offset, final int idd_length, final int idd_size, final int idd_flags) {
        if (this.traceEnabled && (idd_flags & 0x3) != 0x0) {
            final StringWriter iv_temp;
            final PrintWriter iv_out = new PrintWriter(iv_temp = new StringWriter());
            iv_out.println(new StringBuffer().append("data_received total=").append(idd_size).append(" len=").append(idd_length).append(" flags=").append(idd_flags).toString());
            iv_out.print(ByteUtils.hexDump(idd_buffer, idd_offset, Math.min(idd_length, 128)));
            this.logLine(iv_temp.toString());
        }
        this.lastActivityTime = System.currentTimeMillis();
        return this.processData(0, idd_buffer, idd_offset, idd_length, idd_size, (idd_flags & 0x1) != 0x0, (idd_flags & 0x2) != 0x0, (idd_flags & 0xFF0000) != 0x0);
    }
    @Override
    public final void sendVcData(final byte[] idd_data, final int idd_offset, final int idd_size, final int idd_flags) {
        if (this.traceEnabled) {
            final StringWriter iv_temp;
            final PrintWriter iv_out = new PrintWriter(iv_temp = new StringWriter());
            iv_out.println(new StringBuffer().append("vc_senddata im_length=").append(idd_size).toString());
            iv_out.print(ByteUtils.hexDump(idd_data, idd_offset, Math.min(idd_size, 128)));
            this.logLine(iv_temp.toString());
        }
        super.sendVcData(idd_data, idd_offset, idd_size, idd_flags);
    }
    private static DataFlavor createFlavor(final String idd_flavor, final String idd_native) {
        try {
            return new DataFlavor(idd_flavor, idd_native);
        }
        catch (IllegalArgumentException ex) {
            System.err.println(new StringBuffer().append("Failed to create DataFlavor: ").append(idd_flavor).toString());
            return null;
        }
    }
    @Override
    protected final int handlePdu(final RdpMessage idd_message, final boolean idd_islast) {
        final ByteReader iv_reader = new ByteReader(idd_message);
        final int idv_msgType = iv_reader.readShort();
        final int idv_msgFlags = iv_reader.readShort();
        final int idv_length = iv_reader.readInt();
        switch (idv_msgType) {
        case 1: {
            final ByteWriter iv_caps = new ByteWriter(0x3E);
            iv_caps.begin(38);
            iv_caps.writeShort(7);
            iv_caps.writeShort(0);
            iv_caps.writeInt(16);
            iv_caps.writeShort(1);
            iv_caps.writeShort(0);
            iv_caps.writeShort(1);
            iv_caps.writeShort(12);
            iv_caps.writeInt(2);
            iv_caps.writeInt(10);
            iv_caps.finish();
            this.sendMessage(iv_caps.buffer, iv_caps.offset, iv_caps.length());
            if (!this.initialized) {
                this.generation = 0;
                final RdpSession iv_session = this.session;
                boolean iv_snativenotif = iv_session.isOptionOff("NATIVECLIPBOARD");
                if (!iv_snativenotif) {
                    iv_snativenotif = iv_session.getClipboardRegistry().register(this);
                    if (iv_snativenotif && this.nativeNotifier == null) {
                        this.nativeNotifier = NativeNotif.create(iv_session, 2);
                    }
                }
                final boolean iv_nativeclipboard = this.nativeNotifier != null;
                if (!iv_nativeclipboard) {
                    final Clipboard iv_systemclip = Toolkit.getDefaultToolkit().getSystemClipboard();
                    final Object iv_old_owner = AwtClipboardHelper.getInstance().swapOwner(iv_systemclip, this);
                    this.systemClipboard = iv_systemclip;
                    this.savedOwnership = iv_old_owner;
                }
                this.initialized = true;
                iv_session.setClipboardState(0, iv_nativeclipboard ? 3 : 2);
            }
            final String iv_tempDir;
            if ((iv_tempDir = this.resolveTempDir()) != null) {
                final ByteWriter iv_tempDirPdu = new ByteWriter(0x236);
                iv_tempDirPdu.begin(38);
                iv_tempDirPdu.writeShort(6);
                iv_tempDirPdu.writeShort(0);
                iv_tempDirPdu.writeInt(520);
                final int iv_pos = iv_tempDirPdu.pos + 520;
                iv_tempDirPdu.writeUnicode(iv_tempDir);
                iv_tempDirPdu.pos = iv_pos;
                iv_tempDirPdu.finish();
                this.sendMessage(iv_tempDirPdu.buffer, iv_tempDirPdu.offset, iv_tempDirPdu.length());
            }
            this.awaitingFormatList = false;
            this.renderPending = false;
            this.lastFormatCount = Integer.MAX_VALUE;
            this.pendingDataRequests = 0;
            this.formatListRejects = 0;
            this.clearOwnership();
            this.queueSyncTask(3);
            registerSession(this);
            break;
        }
        case 3: {
            synchronized (this) {
                this.awaitingFormatList = false;
                if ((idv_msgFlags & 0x2) != 0x0) {
                    this.session.logWarning("CLIPRDR - format list not accepted by server");
                    ++this.formatListRejects;
                    if (this.formatListRejects <= 3) {
                        this.queueSyncTask(3);
                    }
                }
                else {
                    this.formatListRejects = 0;
                }
                break;
            }
        }
        case 5: {
            Object[] iv_request;
            synchronized (this) {
                if (this.pendingRequests.isEmpty()) {
                    this.session.logWarning("CLIPRDR - unexpected CB_FORMAT_DATA_RESPONSE");
                    break;
                }
                iv_request = (Object[])this.pendingRequests.elementAt(0);
                this.pendingRequests.removeElementAt(0);
            }
            byte[] iv_data = null;
            final byte[][] iv_srvdata_cache = (byte[][])iv_request[2];
            if (iv_request[0] != null && (idv_msgFlags & 0x2) == 0x0 && (idv_length < 0 || idv_length > iv_reader.remaining())) {
                this.session.logWarning("CLIPRDR - invalid CB_FORMAT_DATA_RESPONSE length");
            }
            else if (iv_request[0] != null && (idv_msgFlags & 0x2) == 0x0) {
                final int iv_reqformat = (int)iv_request[0];
                iv_data = new byte[idv_length];
                iv_reader.readBytes(iv_data, 0, idv_length);
                if (iv_reqformat == 15) {
                    iv_data = remapPathPrefix(iv_data, this.remoteDirPrefix, this.localDirPrefix);
                }
            }
            synchronized (this) {
                iv_request[0] = null;
                iv_request[1] = iv_data;
                if (iv_srvdata_cache != null) {
                    iv_srvdata_cache[(int)iv_request[3]] = iv_data;
                }
                this.notifyAll();
                break;
            }
        }
        case 2: {
            int idv_formatIdCount;
            String[] ids_format_names;
            int[] idv_format_ids;
            if ((this.capFlags & 0x2) != 0x0) {
                idv_format_ids = new int[idv_formatIdCount = iv_reader.remaining() / 6];
                ids_format_names = new String[idv_formatIdCount];
                int iv_i = 0;
                while (iv_reader.remaining() >= 6) {
                    idv_format_ids[iv_i] = iv_reader.readInt();
                    String iv_name;
                    if ((iv_name = iv_reader.readString(iv_reader.remaining() >> 1)).length() > 0) {
                        ids_format_names[iv_i] = iv_name;
                    }
                    ++iv_i;
                }
                idv_formatIdCount = iv_i;
            }
            else {
                idv_format_ids = new int[idv_formatIdCount = iv_reader.remaining() / 36];
                ids_format_names = new String[idv_formatIdCount];
                int iv_i = 0;
                final boolean iv_asciiNames = (idv_msgFlags & 0x4) != 0x0 || (this.capsVersion == 1 && (this.capFlags & 0x1) != 0x0);
                while (iv_reader.remaining() >= 36) {
                    idv_format_ids[iv_i] = iv_reader.readInt();
                    final int iv_next = iv_reader.position() + 32;
                    final String iv_name = iv_asciiNames ? iv_reader.readStringField(32) : iv_reader.readString(16);
                    if (iv_name.length() > 0) {
                        ids_format_names[iv_i] = iv_name;
                    }
                    ++iv_i;
                    iv_reader.seek(iv_next);
                }
            }
            if (!this.fullSupport) {
                idv_formatIdCount = keepTextFormats(idv_formatIdCount, idv_format_ids, ids_format_names);
            }
            idv_formatIdCount = removeShellIdList(idv_formatIdCount, idv_format_ids, ids_format_names);
            synchronized (this) {
                final boolean iv_force = this.isActiveOwner();
                boolean iv_accepted = true;
                if (idv_formatIdCount != 0 || iv_force) {
                    this.serverFormatCount = idv_formatIdCount;
                    this.serverFormatIds = idv_format_ids;
                    this.serverFormatNames = ids_format_names;
                    this.formatListRejects = 0;
                    this.serverDataCache = new byte[idv_formatIdCount][];
                    final boolean iv_update = this.isFormatAllowed(2);
                    this.syncS2cNeeded = !iv_update;
                    if (iv_update) {
                        iv_accepted = this.setLocalFormats(idv_formatIdCount, idv_format_ids, ids_format_names);
                    }
                }
                final ByteWriter iv_response;
                (iv_response = new ByteWriter(46)).begin(38);
                iv_response.writeShort(3);
                iv_response.writeShort(iv_accepted ? 1 : 2);
                iv_response.writeInt(0);
                iv_response.finish();
                this.sendMessage(iv_response.buffer, iv_response.offset, iv_response.length());
                break;
            }
        }
        case 4: {
            final int iv_requestedFormatId = iv_reader.readInt();
            synchronized (this) {
                ++this.pendingDataRequests;
            }
            this.enqueueAsync(2, new Integer(iv_requestedFormatId));
            break;
        }
        case 7: {
            final int iv_capsetcnt = iv_reader.readShort();
            iv_reader.skip(2);
            for (int iv_capno = 0; iv_capno < iv_capsetcnt; ++iv_capno) {
                final int iv_capsettype = iv_reader.readShort();
                final int iv_len = iv_reader.readShort();
                final int iv_next = iv_reader.position() + iv_len - 4;
                switch (iv_capsettype) {
                case 1: {
                    this.capsVersion = iv_reader.readInt();
                    this.capFlags = iv_reader.readInt();
                    break;
                }
                default: {
                    this.session.logWarning(new StringBuffer().append("CLIPRDR - unknown capability type ").append(iv_capsettype).toString());
                    break;
                }
                }
                iv_reader.seek(iv_next);
            }
            break;
        }
        }
        return 0;
    }
    private int fetchFormatList(final Object[] irr_toret) {
        int idv_formatIdCount;
        int[] idv_formatId;
        String[] ids_formatName;
        final RdpClipboardChannel iv_owner;
        if ((iv_owner = currentOwner()) == null) {
            final NativeNotif iv_nativeNotifier = this.nativeNotifier;
            if (iv_nativeNotifier != null) {
                int iv_trycount = 0;
                do {
                    ++iv_trycount;
                    idv_formatIdCount = NativeNotif.getFormatCount();
                    idv_formatId = new int[idv_formatIdCount];
                    ids_formatName = new String[idv_formatIdCount];
                } while ((idv_formatIdCount = this.nativeNotifier.getFormats(idv_formatId, ids_formatName)) != idv_formatId.length && iv_trycount < 3);
            }
            else {
                Transferable iv_contents = null;
                try {
                    SystemUtils.setProperty("sun.awt.datatransfer.timeout", String.valueOf(1000));
                    int iv_tries = 0;
                    while (iv_tries < 10) {
                        try {
                            iv_contents = this.systemClipboard.getContents(this);
                        }
                        catch (IllegalStateException iv_e) {
                            this.session.logError("CLIPRDR - get contents failed", iv_e);
                            try {
                                Thread.sleep(100L);
                                ++iv_tries;
                                continue;
                            }
                            catch (InterruptedException iv_ie) {
                            }
                        }
                        break;
                    }
                    if (iv_contents == null) {
                        return -1;
                    }
                }
                catch (Throwable iv_t) {
                    ByteUtils.checkThrowable(iv_t);
                    this.session.logError("CLIPRDR - failed to get format list", iv_t);
                    return -1;
                }
                finally {
                    SystemUtils.setProperty("sun.awt.datatransfer.timeout", String.valueOf(3000));
                }
                final DataFlavor[] iv_flavors = iv_contents.getTransferDataFlavors();
                final int iv_nflavors = iv_flavors.length;
                idv_formatId = new int[iv_nflavors * 3];
                ids_formatName = new String[iv_nflavors * 3];
                int iv_count = 0;
                for (int idv_i = 0; idv_i < iv_nflavors; ++idv_i) {
                    final DataFlavor iv_flavor = iv_flavors[idv_i];
                    final int iv_n;
                    if ((iv_n = flavorToFormatIds(iv_flavor, idv_formatId, ids_formatName, iv_count)) != 0
                            && (iv_n != 1 || idv_formatId[iv_count] != 15 || !Features.isWindows() || iv_flavor.equals(RdpClipboardChannel.fileListFlavor))) {
                        iv_count += iv_n;
                    }
                }
                if (!this.fullSupport) {
                    iv_count = keepTextFormats(iv_count, idv_formatId, ids_formatName);
                }
                idv_formatIdCount = this.removeShellIdList(iv_count, idv_formatId, ids_formatName);
                final byte[] iv_lastData = this.lastData;
                final int iv_lastFormat = this.lastFormatId;
                try {
                    // skip formats without data; report no change if the first format's data is unchanged
                    while (idv_formatIdCount > 0) {
                        final int iv_first = idv_formatId[0];
                        final byte[] iv_data;
                        if ((iv_data = this.getDataForFormat(iv_first, true)) == null) {
                            if (--idv_formatIdCount > 0) {
                                System.arraycopy(idv_formatId, 1, idv_formatId, 0, idv_formatIdCount);
                                System.arraycopy(ids_formatName, 1, ids_formatName, 0, idv_formatIdCount);
                            }
                            continue;
                        }
                        if (iv_first == iv_lastFormat && ByteUtils.arraysEqual(iv_lastData, iv_data)) {
                            return -1;
                        }
                        this.lastData = iv_data;
                        this.lastFormatId = iv_first;
                        break;
                    }
                }
                catch (Exception iv_e) {
                    this.session.logError("CLIPRDR - unable to get contents", iv_e);
                }
            }
        }
        else {
            synchronized (iv_owner) {
                idv_formatIdCount = iv_owner.clientFormatCount;
                idv_formatId = iv_owner.serverFormatIds.clone();
                ids_formatName = iv_owner.serverFormatNames.clone();
            }
        }
        irr_toret[0] = idv_formatId;
        irr_toret[1] = ids_formatName;
        return idv_formatIdCount;
    }
    private void sendFormatList(final boolean idd_emptyIfEmpty) {
        final int iv_gen = this.generation;
        final Object[] rcc_formatIdsAndNames = new Object[2];
        int iv_format_count;
        if ((iv_format_count = this.fetchFormatList(rcc_formatIdsAndNames)) < 0) {
            if (!idd_emptyIfEmpty) {
                return;
            }
            iv_format_count = 0;
        }
        final int[] iv_format_ids = (int[])rcc_formatIdsAndNames[0];
        final String[] iv_format_names = (String[])rcc_formatIdsAndNames[1];
        if (!this.fullSupport) {
            iv_format_count = keepTextFormats(iv_format_count, iv_format_ids, iv_format_names);
        }
        synchronized (this) {
            this.syncC2sNeeded = false;
            if (iv_gen != this.generation) {
                return;
            }
            final int idv_lastcount = this.lastFormatCount;
            if (iv_format_count == 0 && idv_lastcount == 0) {
                return;
            }
            if (this.awaitingFormatList) {
                return;
            }
            if (this.pendingDataRequests > 0) {
                return;
            }
            this.lastFormatCount = iv_format_count;
            final ByteWriter iv_writer;
            if ((this.capFlags & 0x2) == 0x0) {
                // short format names: ASCII unless a name contains non-ASCII characters, then unicode
                int idv_flags = 4;
                for (int idv_i = 0; idv_i < iv_format_count; ++idv_i) {
                    final String iv_formatName;
                    if ((iv_formatName = iv_format_names[idv_i]) != null) {
                        for (int iv_len = iv_formatName.length(), idv_j = 0; idv_j < iv_len; ++idv_j) {
                            if (iv_formatName.charAt(idv_j) >= '\u0080') {
                                idv_flags = 0;
                                idv_j = iv_len;
                                idv_i = iv_format_count;
                            }
                        }
                    }
                }
                final int iv_datalen = iv_format_count * 36;
                (iv_writer = new ByteWriter(iv_datalen + 46)).begin(38);
                iv_writer.writeShort(2);
                iv_writer.writeShort(idv_flags);
                iv_writer.writeInt(iv_datalen);
                for (int idv_k = 0; idv_k < iv_format_count; ++idv_k) {
                    iv_writer.writeInt(iv_format_ids[idv_k]);
                    final String iv_format_name = ByteUtils.emptyIfNull(iv_format_names[idv_k]);
                    if ((idv_flags & 0x4) != 0x0) {
                        iv_writer.writeAnsiFixed(iv_format_name, 31);
                    }
                    else {
                        iv_writer.writeUnicodeFixed(iv_format_name, 15);
                    }
                }
            }
            else {
                int idv_size = 0;
                for (int idv_i = 0; idv_i < iv_format_count; ++idv_i) {
                    final String iv_formatName;
                    if ((iv_formatName = iv_format_names[idv_i]) != null) {
                        idv_size += iv_formatName.length();
                    }
                    ++idv_size;
                }
                final int iv_datalen = (iv_format_count << 2) + (idv_size << 1);
                (iv_writer = new ByteWriter(iv_datalen + 46)).begin(38);
                iv_writer.writeShort(2);
                iv_writer.writeShort(0);
                iv_writer.writeInt(iv_datalen);
                for (int idv_j = 0; idv_j < iv_format_count; ++idv_j) {
                    iv_writer.writeInt(iv_format_ids[idv_j]);
                    iv_writer.writeUnicodeZ(ByteUtils.emptyIfNull(iv_format_names[idv_j]));
                }
            }
            iv_writer.finish();
            this.awaitingFormatList = true;
            this.renderPending = false;
            this.sendMessage(iv_writer.buffer, iv_writer.offset, iv_writer.length());
        }
    }
    private static int keepTextFormats(final int idd_format_count, final int[] ids_format_ids, final String[] ids_format_names) {
        int idv_count = 0;
        for (int idv_i = 0; idv_i < idd_format_count; ++idv_i) {
            final int iv_fmt;
            if (isTextFormat(iv_fmt = ids_format_ids[idv_i])) {
                if (idv_count != idv_i) {
                    ids_format_ids[idv_count] = iv_fmt;
                    ids_format_names[idv_count] = ids_format_names[idv_i];
                }
                ++idv_count;
            }
        }
        return idv_count;
    }
    private int removeShellIdList(final int idd_format_count, final int[] ids_format_ids, final String[] ids_format_names) {
        int idv_count = idd_format_count;
        if (this.tempDir != null) {
            if (ByteUtils.indexOfFileList(ids_format_ids) >= 0) {
                int iv_shellIdIndex;
                if ((iv_shellIdIndex = ByteUtils.indexOf(ids_format_names, "Shell IDList Array")) >= 0) {
                    --idv_count;
                    final int iv_movecnt = idv_count - iv_shellIdIndex;
                    System.arraycopy(ids_format_ids, iv_shellIdIndex + 1, ids_format_ids, iv_shellIdIndex, iv_movecnt);
                    System.arraycopy(ids_format_names, iv_shellIdIndex + 1, ids_format_names, iv_shellIdIndex, iv_movecnt);
                }
            }
        }
        return idv_count;
    }
    private static int flavorToFormatIds(final DataFlavor idd_flavor, final int[] ids_format_ids, final String[] ids_format_names, final int idd_offset) {
        int idv_count = 0;
        if (idd_flavor.equals(DataFlavor.stringFlavor)) {
            int idv_n = idd_offset;
            ids_format_ids[idv_n] = 13;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = null;
            }
            ++idv_n;
            ids_format_ids[idv_n] = 1;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = null;
            }
            ++idv_n;
            ids_format_ids[idv_n] = 7;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = null;
            }
            ++idv_n;
            idv_count = idv_n - idd_offset;
        }
        else if (idd_flavor.equals(RdpClipboardChannel.imageFlavor)) {
            ids_format_ids[idd_offset] = 8;
            if (ids_format_names != null) {
                ids_format_names[idd_offset] = null;
            }
            idv_count = 1;
        }
        else if (idd_flavor.equals(RdpClipboardChannel.kdeUriListFlavor) || idd_flavor.equals(RdpClipboardChannel.uriListFlavor) || idd_flavor.equals(RdpClipboardChannel.gnomeFilesFlavor)) {
            ids_format_ids[idd_offset] = 15;
            if (ids_format_names != null) {
                ids_format_names[idd_offset] = null;
            }
            idv_count = 1;
        }
        else if (idd_flavor.equals(RdpClipboardChannel.fileListFlavor)) {
            int idv_n = idd_offset;
            ids_format_ids[idv_n] = 15;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = null;
            }
            ++idv_n;
            idv_count = idv_n - idd_offset;
        }
        else if (idd_flavor.equals(RdpClipboardChannel.rtfFlavor) || idd_flavor.equals(RdpClipboardChannel.richTextFlavor)) {
            ids_format_ids[idd_offset] = 49152;
            if (ids_format_names != null) {
                ids_format_names[idd_offset] = "Rich Text Format";
            }
            idv_count = 1;
        }
        else if (idd_flavor.equals(RdpClipboardChannel.htmlFlavor)) {
            int idv_n = idd_offset;
            ids_format_ids[idv_n] = 49153;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = "HTML (HyperText Markup Language)";
            }
            ++idv_n;
            ids_format_ids[idv_n] = 49154;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = "HTML Format";
            }
            ++idv_n;
            idv_count = idv_n - idd_offset;
        }
        else if (idd_flavor.equals(RdpClipboardChannel.pngFlavor)) {
            int idv_n = idd_offset;
            ids_format_ids[idv_n] = 49155;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = "PNG";
            }
            ++idv_n;
            ids_format_ids[idv_n] = 49156;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = "image/png";
            }
            ++idv_n;
            idv_count = idv_n - idd_offset;
        }
        else if (idd_flavor.equals(RdpClipboardChannel.tiffFlavor)) {
            int idv_n = idd_offset;
            ids_format_ids[idv_n] = 49157;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = "TIFF";
            }
            ++idv_n;
            ids_format_ids[idv_n] = 49158;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = "image/tiff";
            }
            ++idv_n;
            idv_count = idv_n - idd_offset;
        }
        else if (idd_flavor.equals(RdpClipboardChannel.jpegFlavor)) {
            int idv_n = idd_offset;
            ids_format_ids[idv_n] = 49159;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = "JPEG";
            }
            ++idv_n;
            ids_format_ids[idv_n] = 49160;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = "image/jpeg";
            }
            ++idv_n;
            idv_count = idv_n - idd_offset;
        }
        else if (idd_flavor.equals(RdpClipboardChannel.urlFlavor)) {
            int idv_n = idd_offset;
            ids_format_ids[idv_n] = 49162;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = "UniformResourceLocatorW";
            }
            ++idv_n;
            ids_format_ids[idv_n] = 49161;
            if (ids_format_names != null) {
                ids_format_names[idv_n] = "UniformResourceLocator";
            }
            ++idv_n;
            idv_count = idv_n - idd_offset;
        }
        return idv_count;
    }
    private byte[] getDataForFormat(final int idd_formatId, final boolean idd_isAsync) {
        if (this.nativeNotifier != null) {
            return this.nativeNotifier.getData(idd_formatId);
        }
        final DataFlavor[] iv_flavors = new DataFlavor[4];
        int iv_cnt;
        if ((iv_cnt = formatIdToFlavors(idd_formatId, iv_flavors, 0)) == 0) {
            switch (idd_formatId) {
            case 49152: {
                iv_flavors[iv_cnt++] = RdpClipboardChannel.rtfFlavor;
                iv_flavors[iv_cnt++] = RdpClipboardChannel.richTextFlavor;
                break;
            }
            case 49153:
            case 49154: {
                iv_flavors[iv_cnt++] = RdpClipboardChannel.htmlFlavor;
                break;
            }
            case 49155:
            case 49156: {
                iv_flavors[iv_cnt++] = RdpClipboardChannel.pngFlavor;
                break;
            }
            case 49157:
            case 49158: {
                iv_flavors[iv_cnt++] = RdpClipboardChannel.tiffFlavor;
                break;
            }
            case 49159:
            case 49160: {
                iv_flavors[iv_cnt++] = RdpClipboardChannel.jpegFlavor;
                break;
            }
            case 49161:
            case 49162: {
                iv_flavors[iv_cnt++] = RdpClipboardChannel.urlFlavor;
                break;
            }
            case 49163: {
                iv_flavors[iv_cnt++] = null;
                break;
            }
            case 49164: {
                iv_flavors[iv_cnt++] = null;
                break;
            }
            default: {
                return null;
            }
            }
        }
        Clipboard iv_systemclip;
        if ((iv_systemclip = this.systemClipboard) == null) {
            return null;
        }
        Transferable iv_contents;
        try {
            if ((iv_contents = iv_systemclip.getContents(this)) == null) {
                return null;
            }
        }
        catch (IllegalStateException iv_e) {
            this.session.logError("CLIPRDR - get_clipboard_data - clipoard unavailable", iv_e);
            return null;
        }
        for (int idv_i = 0; idv_i < iv_cnt; ++idv_i) {
            final DataFlavor iv_flavor = iv_flavors[idv_i];
            if (iv_contents.isDataFlavorSupported(iv_flavor)) {
                try {
                    final Object iv_o;
                    if ((iv_o = iv_contents.getTransferData(iv_flavor)) == null) {
                        continue;
                    }
                    if (iv_o instanceof String) {
                        final String iv_s = (String)iv_o;
                        switch (idd_formatId) {
                        case 7: {
                            return ByteUtils.concat(normalizeNewlines(iv_s).getBytes("Cp437"), RdpClipboardChannel.nullTerminator);
                        }
                        case 1: {
                            return ByteUtils.concat(normalizeNewlines(iv_s).getBytes("Cp1252"), RdpClipboardChannel.nullTerminator);
                        }
                        case 13: {
                            final String iv_crlfText = normalizeNewlines(iv_s);
                            final byte[] iv_toret = new byte[iv_crlfText.length() + 1 << 1];
                            ByteWriter.putUnicode(iv_toret, 0, iv_crlfText);
                            return iv_toret;
                        }
                        case 15: {
                            Vector iv_flist;
                            if (Features.isMac()) {
                                iv_flist = parseXmlUriList(iv_s);
                            }
                            else {
                                iv_flist = parseUriList(iv_s);
                            }
                            return buildFileListBytes(iv_flist);
                        }
                        case 49152: {
                            return iv_s.getBytes();
                        }
                        case 49153: {
                            final String iv_html;
                            if ((iv_html = decodeWideText(iv_s, idd_isAsync)) == null) {
                                return null;
                            }
                            return iv_html.getBytes("UTF8");
                        }
                        case 49154: {
                            final String iv_html;
                            if ((iv_html = decodeWideText(iv_s, idd_isAsync)) == null) {
                                return null;
                            }
                            final byte[] iv_utf8 = iv_html.getBytes("UTF8");
                            // CF_HTML header; the fragment starts right after the 128 byte header
                            final StringBuffer iv_sb = new StringBuffer(128);
                            iv_sb.append("Version:");
                            iv_sb.append("1.0");
                            iv_sb.append("\r\n");
                            iv_sb.append("StartHTML:");
                            String iv_text;
                            iv_sb.append(RdpClipboardChannel.zeroChars, 0, 10 - (iv_text = String.valueOf(128)).length());
                            iv_sb.append(iv_text);
                            iv_sb.append("\r\n");
                            final int iv_endHtml = 128 + iv_utf8.length;
                            iv_sb.append("EndHTML:");
                            iv_sb.append(RdpClipboardChannel.zeroChars, 0, 10 - (iv_text = String.valueOf(iv_endHtml)).length());
                            iv_sb.append(iv_text);
                            iv_sb.append("\r\n");
                            iv_sb.append("StartFragment:");
                            iv_sb.append(RdpClipboardChannel.zeroChars, 0, 10 - (iv_text = String.valueOf(128)).length());
                            iv_sb.append(iv_text);
                            iv_sb.append("\r\n");
                            iv_sb.append("EndFragment:");
                            iv_sb.append(RdpClipboardChannel.zeroChars, 0, 10 - (iv_text = String.valueOf(128 + iv_utf8.length)).length());
                            iv_sb.append(iv_text);
                            iv_sb.append("\r\n");
                            iv_sb.append("SourceURL:");
                            iv_sb.append("about:blank");
                            iv_sb.append("\r\n");
                            final String iv_header = new String(iv_sb);
                            return ByteUtils.concatAll(iv_header.getBytes(), iv_utf8, RdpClipboardChannel.nullTerminator);
                        }
                        }
                        throw new Error(new StringBuffer().append("unsupported format 0x").append(Integer.toHexString(idd_formatId)).toString());
                    }
                    if (iv_o instanceof byte[]) {
                        final byte[] iv_bytes = (byte[])iv_o;
                        switch (idd_formatId) {
                        case 49163: {
                            return iv_bytes;
                        }
                        case 49152:
                        case 49164: {
                            return iv_bytes;
                        }
                        default: {
                            throw new Error(new StringBuffer().append("unsupported format 0x").append(Integer.toHexString(idd_formatId)).toString());
                        }
                        }
                    }
                    else {
                        if (iv_o instanceof Image) {
                            final Image iv_image = (Image)iv_o;
                            switch (idd_formatId) {
                            case 8: {
                                if (!ImageLoadTracker.waitForLoad(iv_image, this.panel)) {
                                    return null;
                                }
                                final ColorModel[] iv_colorModel = new ColorModel[1];
                                final Object iv_pixels;
                                if ((iv_pixels = AwtClipboardHelper.grabPixels(iv_image, iv_colorModel)) == null) {
                                    return null;
                                }
                                final PixelFormat iv_format = ColorConverters.formatOf(iv_colorModel[0]);
                                final int iv_w = iv_image.getWidth(null);
                                final int iv_h = iv_image.getHeight(null);
                                if (iv_pixels instanceof int[]) {
                                    if (iv_format.isIndexed()) {
                                        return null;
                                    }
                                    final PixelFormat iv_oformat = iv_format.hasAlpha() ? ColorConverters.INT_ARGB : ColorConverters.INT_RGB;
                                    final PixelConverter iv_converter = iv_oformat.converterFrom(iv_format);
                                    final int[] iv_ipixels = (int[])iv_pixels;
                                    iv_converter.convert(iv_ipixels, 0, iv_ipixels.length);
                                    return buildDibBitmap(iv_oformat.bits, iv_w, iv_h, iv_pixels, null, 0);
                                }
                                else if (iv_pixels instanceof short[]) {
                                    if (iv_format.isIndexed()) {
                                        return null;
                                    }
                                    final PixelFormat iv_oformat = ColorConverters.SHORT_RGB;
                                    final PixelConverter iv_converter = iv_oformat.converterFrom(iv_format);
                                    final short[] iv_sspixels = (short[])iv_pixels;
                                    iv_converter.convertShorts(iv_sspixels, 0, iv_sspixels.length);
                                    return buildDibBitmap(iv_oformat.bits, iv_w, iv_h, iv_pixels, null, 0);
                                }
                                else if (iv_pixels instanceof byte[]) {
                                    if (!iv_format.isIndexed()) {
                                        return null;
                                    }
                                    final int[] iv_palette = iv_format.palette();
                                    final int iv_nentries = iv_format.entries.length;
                                    final PixelFormat iv_oformat = ColorConverters.INT_ARGB;
                                    iv_oformat.converterFrom(iv_format.paletteFormat).convert(iv_palette, 0, iv_nentries);
                                    return buildDibBitmap(8, iv_w, iv_h, iv_pixels, iv_palette, iv_nentries);
                                }
                                else {
                                    return null;
                                }
                            }
                            default: {
                                throw new Error(new StringBuffer().append("unsupported format 0x").append(Integer.toHexString(idd_formatId)).toString());
                            }
                            }
                        }
                        else {
                            if (iv_o instanceof InputStream) {
                                final InputStream iv_stream = (InputStream)iv_o;
                                Vector iv_flist = null;
                                switch (idd_formatId) {
                                case 15: {
                                    if (iv_flavor.equals(RdpClipboardChannel.kdeUriListFlavor)) {
                                        final byte[] iv_bytes2 = SystemUtils.readAll(iv_stream);
                                        iv_flist = parseUriList(new String(iv_bytes2, 0, iv_bytes2.length, "UTF8"));
                                        break;
                                    }
                                    if (iv_flavor.equals(RdpClipboardChannel.gnomeFilesFlavor)) {
                                        final byte[] iv_bytes2 = SystemUtils.readAll(iv_stream);
                                        String iv_s2 = new String(iv_bytes2, 0, iv_bytes2.length, "UTF8");
                                        final int iv_idx;
                                        if ((iv_idx = iv_s2.indexOf(10)) >= 0) {
                                            iv_s2 = iv_s2.substring(iv_idx + 1);
                                        }
                                        iv_flist = parseUriList(iv_s2);
                                        break;
                                    }
                                    throw new Error(new StringBuffer().append("unsupported format 0x").append(Integer.toHexString(idd_formatId)).toString());
                                }
                                default: {
                                    return SystemUtils.readFully(iv_stream);
                                }
                                }
                                return buildFileListBytes(iv_flist);
                            }
                            if (iv_o instanceof URL) {
                                final String iv_url = iv_o.toString();
                                switch (idd_formatId) {
                                case 49161: {
                                    return ByteUtils.concat(iv_url.getBytes("Cp1252"), RdpClipboardChannel.nullTerminator);
                                }
                                case 49162: {
                                    final byte[] iv_toret2 = new byte[iv_url.length() + 1 << 1];
                                    ByteWriter.putUnicode(iv_toret2, 0, iv_url);
                                    return iv_toret2;
                                }
                                default: {
                                    throw new Error(new StringBuffer().append("unsupported format 0x").append(Integer.toHexString(idd_formatId)).toString());
                                }
                                }
                            }
                            else {
                                if (iv_o instanceof List) {
                                    final List iv_list = (List)iv_o;
                                    final Vector iv_flist = copyListToVector(iv_list);
                                    return buildFileListBytes(iv_flist);
                                }
                                continue;
                            }
                        }
                    }
                }
                catch (Exception iv_e2) {
                    this.session.logError(new StringBuffer().append("CLIPRDR - get_clipboard_data - data unavailable for flavor ").append(iv_flavor).toString(), iv_e2);
                    return null;
                }
            }
        }
        return null;
    }
    private boolean setLocalFormats(final int idd_format_count, final int[] ids_format_ids, final String[] ids_format_names) {
        this.clientFormatCount = idd_format_count;
        final RdpClipboardChannel iv_old_owner;
        if ((iv_old_owner = currentOwner()) != null && iv_old_owner != this) {
            iv_old_owner.clearOwnership();
        }
        if (this.traceEnabled) {
            this.logLine(new StringBuffer().append("set_clipboard_formats: SESS-CB ds_old=").append(ownerTagOf(iv_old_owner)).append(" new=").append(ownerTagOf(this)).append(" bo_empty=").append(false).toString());
        }
        setCurrentOwner(this);
        notifySessions(this);
        if (this.nativeNotifier != null) {
            if (this.traceEnabled) {
                this.logLine(new StringBuffer().append("set_clipboard_formats: NAT-CB bo_empty=").append(false).toString());
            }
            return this.nativeNotifier.setFormats(idd_format_count, ids_format_ids, ids_format_names);
        }
        final DataFlavor[] iv_flavors = new DataFlavor[4];
        final Vector iv_offered;
        (iv_offered = new Vector()).addElement(DataFlavor.stringFlavor);
        ByteUtils.fill(this.flavorIdMap, 0, 13, 0);
        for (int iv_i = 0; iv_i < idd_format_count; ++iv_i) {
            final int iv_format = ids_format_ids[iv_i];
            int iv_flavorcount;
            if ((iv_flavorcount = formatIdToFlavors(iv_format, iv_flavors, 0)) == 0) {
                final String iv_formatname;
                if (iv_format < 49152 || (iv_formatname = ids_format_names[iv_i]) == null) {
                    continue;
                }
                if (iv_formatname.equals("Rich Text Format")) {
                    if (RdpClipboardChannel.rtfFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.rtfFlavor;
                    this.mapFormatId(49152, iv_format);
                }
                else if (iv_formatname.equals("HTML (HyperText Markup Language)")) {
                    if (RdpClipboardChannel.htmlFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.htmlFlavor;
                    this.mapFormatId(49153, iv_format);
                }
                else if (iv_formatname.equals("HTML Format")) {
                    if (RdpClipboardChannel.htmlFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.htmlFlavor;
                    this.mapFormatId(49154, iv_format);
                }
                else if (iv_formatname.equals("PNG")) {
                    if (RdpClipboardChannel.pngFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.pngFlavor;
                    this.mapFormatId(49155, iv_format);
                }
                else if (iv_formatname.equals("image/png")) {
                    if (RdpClipboardChannel.pngFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.pngFlavor;
                    this.mapFormatId(49156, iv_format);
                }
                else if (iv_formatname.equals("TIFF")) {
                    if (RdpClipboardChannel.tiffFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.tiffFlavor;
                    this.mapFormatId(49157, iv_format);
                }
                else if (iv_formatname.equals("image/tiff")) {
                    if (RdpClipboardChannel.tiffFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.tiffFlavor;
                    this.mapFormatId(49158, iv_format);
                }
                else if (iv_formatname.equals("JPEG")) {
                    if (RdpClipboardChannel.jpegFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.jpegFlavor;
                    this.mapFormatId(49159, iv_format);
                }
                else if (iv_formatname.equals("image/jpeg")) {
                    if (RdpClipboardChannel.jpegFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.jpegFlavor;
                    this.mapFormatId(49160, iv_format);
                }
                else if (iv_formatname.equals("UniformResourceLocator")) {
                    if (RdpClipboardChannel.urlFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.urlFlavor;
                    this.mapFormatId(49161, iv_format);
                }
                else {
                    if (!iv_formatname.equals("UniformResourceLocatorW") || RdpClipboardChannel.urlFlavor == null) {
                        continue;
                    }
                    iv_flavors[iv_flavorcount++] = RdpClipboardChannel.urlFlavor;
                    this.mapFormatId(49162, iv_format);
                }
            }
            for (int iv_j = 0; iv_j < iv_flavorcount; ++iv_j) {
                if (iv_offered.indexOf(iv_flavors[iv_j]) < 0) {
                    iv_offered.addElement(iv_flavors[iv_j]);
                }
            }
        }
        final DataFlavor[] iv_dflavors = new DataFlavor[iv_offered.size()];
        final Object[] iv_cache = new Object[iv_dflavors.length];
        iv_offered.copyInto(iv_dflavors);
        this.offeredFlavors = iv_dflavors;
        this.cachedData = iv_cache;
        if (this.traceEnabled) {
            this.logLine(new StringBuffer().append("set_clipboard_formats: JAVA-CB bo_empty=").append(false).append(" data_flavors=").append(iv_offered).toString());
        }
        this.enqueueAsync(1, iv_dflavors);
        return true;
    }
    private void clearOwnership() {
        this.offeredFlavors = null;
        this.cachedData = null;
        this.serverFormatCount = 0;
        this.serverFormatIds = null;
        this.syncS2cNeeded = false;
        this.syncC2sNeeded = true;
        if (this.traceEnabled) {
            this.logLine("clear_ownership!");
        }
        clearCurrentOwner(this);
    }
    private void mapFormatId(final int idd_flavorId, final int idd_formatId) {
        this.flavorIdMap[idd_flavorId - 49152] = idd_formatId;
    }
    private static int formatIdToFlavors(final int idd_formatId, final DataFlavor[] ids_flavors, final int idd_offset) {
        int idv_count = 0;
        switch (idd_formatId) {
        default: {
            break;
        }
        case 13:
        case 1:
        case 7: {
            ids_flavors[0] = DataFlavor.stringFlavor;
            idv_count = 1;
            break;
        }
        case 8: {
            if (RdpClipboardChannel.imageFlavor == null) {
                break;
            }
            ids_flavors[0] = RdpClipboardChannel.imageFlavor;
            idv_count = 1;
            break;
        }
        case 15: {
            int idv_n = idd_offset;
            if (Features.isUnixDesktop()) {
                if (RdpClipboardChannel.kdeUriListFlavor != null) {
                    ids_flavors[idv_n++] = RdpClipboardChannel.kdeUriListFlavor;
                }
                if (RdpClipboardChannel.gnomeFilesFlavor != null) {
                    ids_flavors[idv_n++] = RdpClipboardChannel.gnomeFilesFlavor;
                }
            }
            if (RdpClipboardChannel.fileListFlavor != null) {
                ids_flavors[idv_n++] = RdpClipboardChannel.fileListFlavor;
            }
            if (RdpClipboardChannel.uriListFlavor != null) {
                ids_flavors[idv_n++] = RdpClipboardChannel.uriListFlavor;
            }
            idv_count = idv_n;
            break;
        }
        }
        return idv_count;
    }
    private static boolean isTextFormat(final int idd_formatId) {
        switch (idd_formatId) {
        case 7:
        case 13:
        case 1: {
            return true;
        }
        default: {
            return false;
        }
        }
    }
    @Override
    public synchronized final void onSessionModeChanged(final int idd_sessionMode) {
        if (!this.enabled) {
            return;
        }
        final boolean iv_prevEnabled = this.sessionActive;
        boolean iv_enabled = false;
        switch (this.modeSetting) {
        case 0: {
            iv_enabled = (idd_sessionMode > 0);
            break;
        }
        default: {
            iv_enabled = (idd_sessionMode >= 2);
            break;
        }
        }
        if (iv_enabled == iv_prevEnabled) {
            return;
        }
        this.sessionActive = iv_enabled;
        if (this.traceEnabled) {
            this.logLine(new StringBuffer().append("session_mode_changed: df=").append(this.offeredFlavors).append(" active=").append(iv_enabled).append(" owner=").append(this.isCurrentOwner()).append(" native=").append(this.isActiveOwner()).append(" initialized=").append(this.initialized).append(" sync_c2s_needed=").append(this.syncC2sNeeded).append(" sync_s2c_needed=").append(this.syncS2cNeeded).toString());
        }
        if (!this.initialized) {
            return;
        }
        if (this.serverFormatIds == null) {
            final RdpClipboardChannel iv_owner;
            if ((iv_owner = currentOwner()) != null) {
                if (this.traceEnabled) {
                    this.logLine(new StringBuffer().append("session_mode_changed: owner_session=").append(ownerTagOf(iv_owner)).toString());
                }
                iv_owner.enqueueAsync(6, null);
            }
            if (iv_enabled) {
                this.formatListRejects = 0;
                this.forcedSyncC2s = true;
                this.queueSyncTask(1);
            }
        }
        else if (!iv_enabled) {
            this.enqueueAsync(6, null);
        }
    }
    @Override
    public final int onSysEvent(final int idd_type, final Object idd_data, final int idd_cancel) {
        if (this.initialized) {
            if (this.can_send()) {
                switch (idd_type) {
                case 0: {
                    if (this.traceEnabled) {
                        this.logLine(new StringBuffer().append("sysevent_notification: CLIPBOARD_CHANGED id=0x").append(Long.toHexString((long)idd_data)).append(" self=0x").append(Long.toHexString(this.nativeNotifier.getId())).toString());
                    }
                    if (this.nativeNotifier.getId() != (long)idd_data) {
                        synchronized (this) {
                            this.clearOwnership();
                        }
                        this.queueSyncTask(0);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.traceEnabled) {
                        final int iv_format = (int)idd_data;
                        this.logLine(new StringBuffer().append("sysevent_notification: CLIPBOARD_RENDER provider=").append(this.nativeNotifier.isProvider()).append(" format=0x").append(Integer.toHexString(iv_format)).append(" bo_fullsupport=").append(this.fullSupport).append(" is_text_format=").append(isTextFormat(iv_format)).toString());
                    }
                    if (this.nativeNotifier.isProvider()) {
                        final int iv_format = (int)idd_data;
                        if (this.fullSupport || isTextFormat(iv_format)) {
                            this.enqueueAsync(5, idd_data);
                            break;
                        }
                        break;
                    }
                    break;
                }
                }
            }
        }
        return idd_cancel;
    }
    @Override
    public final void onEvent(final Object idd_source, final Object idd_data) {
        if (!this.initialized) {
            return;
        }
        if (this.emptyClipboardMode) {
            return;
        }
        this.queueSyncTask(0);
    }
    private synchronized void queueSyncTask(final int idd_type) {
        if (this.renderPending) {
            return;
        }
        this.renderPending = true;
        this.enqueueAsync(0, new Integer(idd_type));
    }
    @Override
    public final void onNotification(final SessionEvent idd_event) {
    }
    private static String parseHtmlClipboard(final byte[] idd_html) throws IllegalArgumentException, UnsupportedEncodingException {
        final String iv_text = new String(idd_html, "UTF8");
        final StringTokenizer iv_st = new StringTokenizer(iv_text, "\r\n", false);
        int iv_startHtml = -1;
        int iv_endHtml = -1;
        int iv_startFragment = -1;
        int iv_endFragment = -1;
        while (iv_st.hasMoreTokens()) {
            final String iv_key;
            if ((iv_key = iv_st.nextToken()).startsWith("Version:")) {
                ByteUtils.parseVersion(iv_key.substring(8).trim());
            }
            else if (iv_key.startsWith("StartHTML:")) {
                iv_startHtml = Integer.parseInt(iv_key.substring(10).trim());
            }
            else if (iv_key.startsWith("EndHTML:")) {
                iv_endHtml = Integer.parseInt(iv_key.substring(8).trim());
            }
            else if (iv_key.startsWith("StartFragment:")) {
                iv_startFragment = Integer.parseInt(iv_key.substring(14).trim());
            }
            else if (iv_key.startsWith("EndFragment:")) {
                iv_endFragment = Integer.parseInt(iv_key.substring(12).trim());
            }
            if (iv_startHtml != -1 && iv_endHtml != -1 && iv_startFragment != -1 && iv_endFragment != -1) {
                break;
            }
        }
        if (iv_startHtml == -1) {
            throw new IllegalArgumentException("bad HTML format");
        }
        if (iv_endHtml == -1) {
            iv_endHtml = idd_html.length;
        }
        if (iv_startFragment == -1) {
            iv_startFragment = iv_startHtml;
        }
        if (iv_endFragment == -1) {
            iv_endFragment = iv_endHtml;
        }
        String iv_fragment = new String(idd_html, iv_startFragment, iv_endFragment - iv_startFragment, "UTF8");
        int iv_toffs = 0;
        for (int iv_tlen = iv_fragment.length(); iv_toffs < iv_tlen; ++iv_toffs) {
            final char iv_charAt;
            if ((iv_charAt = iv_fragment.charAt(iv_toffs)) != '\r' && iv_charAt != '\n') {
                break;
            }
        }
        if (iv_toffs > 0) {
            iv_fragment = iv_fragment.substring(iv_toffs);
        }
        return new StringBuffer().append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n").append(iv_fragment).toString();
    }
    private static String decodeWideText(String idd_s, final boolean idd_isAsync) {
        if (idd_s.length() > 2) {
            if (idd_s.startsWith("\ufffd\ufffd")) {
                // the remaining text encodes 32-bit little endian characters
                final byte[] iv_bytes = ByteUtils.decodeBytes(idd_s.substring(2));
                final int iv_ssize = iv_bytes.length;
                int iv_size = iv_ssize >> 2;
                int iv_pos = 0;
                final StringBuffer iv_sb = new StringBuffer(iv_size);
                if ((iv_size << 2) > iv_ssize) {
                    throw new Error("Invalid data");
                }
                for (; iv_size > 0; --iv_size) {
                    iv_sb.append((char)((iv_bytes[iv_pos++] & 0xFF) | (iv_bytes[iv_pos++] & 0xFF) << 8 | (iv_bytes[iv_pos++] & 0xFF) << 16 | (iv_bytes[iv_pos++] & 0xFF) << 24));
                }
                idd_s = iv_sb.toString();
                if (idd_isAsync && idd_s.indexOf('\ufffd') >= 0) {
                    return null;
                }
            }
        }
        return idd_s;
    }
    private static String normalizeNewlines(String idd_text) {
        final String iv_nl = Features.lineSeparator();
        StringBuffer iv_sb = null;
        int iv_len = idd_text.length();
        if (iv_nl.equals("\r")) {
            for (int iv_i = 0; iv_i < iv_len; ++iv_i) {
                final char iv_chr;
                if ((iv_chr = idd_text.charAt(iv_i)) == '\r' && (iv_i + 1 == iv_len || idd_text.charAt(iv_i + 1) != '\n')) {
                    if (iv_sb == null) {
                        (iv_sb = new StringBuffer(iv_len << 1)).append(idd_text.substring(0, iv_i));
                    }
                    iv_sb.append('\r');
                    iv_sb.append('\n');
                }
                else if (iv_sb != null) {
                    iv_sb.append(iv_chr);
                }
            }
            if (iv_sb != null) {
                idd_text = iv_sb.toString();
                iv_len = idd_text.length();
                iv_sb = null;
            }
        }
        char iv_prevchar = '\0';
        for (int iv_j = 0; iv_j < iv_len; ++iv_j) {
            final char iv_chr;
            if ((iv_chr = idd_text.charAt(iv_j)) == '\n' && iv_prevchar != '\r') {
                if (iv_sb == null) {
                    (iv_sb = new StringBuffer(iv_len << 1)).append(idd_text.substring(0, iv_j));
                }
                iv_sb.append('\r');
            }
            if (iv_sb != null) {
                iv_sb.append(iv_chr);
            }
            iv_prevchar = iv_chr;
        }
        return (iv_sb != null) ? iv_sb.toString() : idd_text;
    }
    // builds a bottom-up DIB (BITMAPINFOHEADER, optional palette, pixel rows padded to 4 bytes)
    private static byte[] buildDibBitmap(final int idd_nbits, final int idd_width, final int idd_height, final Object idd_pixels, final int[] ids_palette, final int idd_pval_count) {
        int iv_size = 0;
        switch (idd_nbits) {
        case 8: {
            if (!(idd_pixels instanceof byte[])) {
                return null;
            }
            iv_size = idd_pval_count << 2;
            break;
        }
        case 16: {
            if (!(idd_pixels instanceof short[])) {
                return null;
            }
            break;
        }
        case 32:
        case 24: {
            if (!(idd_pixels instanceof int[])) {
                return null;
            }
            break;
        }
        default: {
            return null;
        }
        }
        final int iv_pstride = idd_width * (idd_nbits >> 3);
        final int iv_stride = iv_pstride + 3 >> 2 << 2;
        final ByteWriter iv_writer;
        (iv_writer = new ByteWriter(iv_size + 40 + iv_stride * idd_height)).writeInt(40);
        iv_writer.writeInt(idd_width);
        iv_writer.writeInt(idd_height);
        iv_writer.writeShort(1);
        iv_writer.writeShort(idd_nbits);
        iv_writer.writeInt(0);
        iv_writer.writeInt(iv_stride * idd_height);
        iv_writer.writeInt(0);
        iv_writer.writeInt(0);
        iv_writer.writeInt((idd_nbits <= 8) ? idd_pval_count : 0);
        iv_writer.writeInt(0);
        final int iv_offset = idd_width * (idd_height - 1);
        final int iv_pad = iv_stride - iv_pstride;
        switch (idd_nbits) {
        case 32: {
            final int[] iv_ipixels = (int[])idd_pixels;
            int iv_h = idd_height;
            int idv_offset = iv_offset;
            while (--iv_h >= 0) {
                final int iv_end = idv_offset + idd_width;
                int iv_j = idv_offset;
                while (iv_j < iv_end) {
                    final int iv_ipixel = iv_ipixels[iv_j++];
                    iv_writer.buffer[iv_writer.pos++] = (byte)iv_ipixel;
                    iv_writer.buffer[iv_writer.pos++] = (byte)(iv_ipixel >> 8);
                    iv_writer.buffer[iv_writer.pos++] = (byte)(iv_ipixel >> 16);
                    iv_writer.buffer[iv_writer.pos++] = (byte)(iv_ipixel >> 24);
                }
                iv_writer.pad(iv_pad);
                idv_offset -= idd_width;
            }
            break;
        }
        case 24: {
            final int[] iv_ipixels = (int[])idd_pixels;
            int iv_h = idd_height;
            int idv_offset = iv_offset;
            while (--iv_h >= 0) {
                final int iv_end = idv_offset + idd_width;
                int iv_j = idv_offset;
                while (iv_j < iv_end) {
                    final int iv_ipixel = iv_ipixels[iv_j++];
                    iv_writer.buffer[iv_writer.pos++] = (byte)iv_ipixel;
                    iv_writer.buffer[iv_writer.pos++] = (byte)(iv_ipixel >> 8);
                    iv_writer.buffer[iv_writer.pos++] = (byte)(iv_ipixel >> 16);
                }
                iv_writer.pad(iv_pad);
                idv_offset -= idd_width;
            }
            break;
        }
        case 16: {
            final short[] iv_sspixels = (short[])idd_pixels;
            int iv_h = idd_height;
            int idv_offset = iv_offset;
            while (--iv_h >= 0) {
                final int iv_end = idv_offset + idd_width;
                int iv_j = idv_offset;
                while (iv_j < iv_end) {
                    final short iv_sspixel = iv_sspixels[iv_j++];
                    iv_writer.buffer[iv_writer.pos++] = (byte)iv_sspixel;
                    iv_writer.buffer[iv_writer.pos++] = (byte)(iv_sspixel >> 8);
                }
                iv_writer.pad(iv_pad);
                idv_offset -= idd_width;
            }
            break;
        }
        case 8: {
            for (int idv_i = 0; idv_i < idd_pval_count; ++idv_i) {
                iv_writer.writeInt(ids_palette[idv_i]);
            }
            final byte[] iv_bspixels = (byte[])idd_pixels;
            int iv_h = idd_height;
            int idv_offset = iv_offset;
            while (--iv_h >= 0) {
                iv_writer.writeBytes(iv_bspixels, idv_offset, idd_width);
                iv_writer.pad(iv_pad);
                idv_offset -= idd_width;
            }
            break;
        }
        default: {
            return null;
        }
        }
        return iv_writer.buffer;
    }
    private static byte[] remapPathPrefix(final byte[] idd_file_paths, final String idd_src_path, final String idd_targ_path) {
        final ByteReader iv_reader;
        if ((iv_reader = new ByteReader(idd_file_paths, 0, idd_file_paths.length)).remaining() < 4) {
            return idd_file_paths;
        }
        if (idd_src_path == null || idd_targ_path == null) {
            return idd_file_paths;
        }
        final int iv_dataBegOffs = iv_reader.position();
        final int iv_dataEndOffs = iv_dataBegOffs + iv_reader.remaining();
        final int iv_pathHdrLen = iv_reader.readInt();
        final int iv_pathsEndOffs = iv_dataBegOffs + iv_pathHdrLen;
        if (iv_pathsEndOffs < iv_reader.position() || iv_pathsEndOffs > iv_dataEndOffs) {
            return idd_file_paths;
        }
        iv_reader.seek(iv_pathsEndOffs);
        final Vector iv_paths = new Vector();
        int iv_size = iv_pathHdrLen;
        while (iv_reader.remaining() >= 4) {
            String iv_path;
            if ((iv_path = iv_reader.readString(iv_reader.remaining() >> 1)).startsWith(idd_src_path)) {
                iv_path = new StringBuffer().append(idd_targ_path).append(iv_path.substring(idd_src_path.length())).toString();
            }
            iv_path = iv_path.replace('\\', File.separatorChar);
            iv_paths.addElement(iv_path);
            iv_size += iv_path.length() + 1 << 1;
        }
        final ByteWriter iv_writer;
        (iv_writer = new ByteWriter(iv_size + iv_reader.remaining())).begin(0);
        iv_writer.writeBytes(idd_file_paths, iv_dataBegOffs, iv_pathHdrLen);
        for (int iv_count = iv_paths.size(), idv_i = 0; idv_i < iv_count; ++idv_i) {
            iv_writer.writeUnicodeZ((String)iv_paths.elementAt(idv_i));
        }
        iv_writer.writeBytes(idd_file_paths, iv_reader.position(), iv_reader.remaining());
        iv_writer.finish();
        return ByteUtils.copyOf(iv_writer.buffer, iv_writer.length());
    }
    private static byte[] remapFileList(final byte[] idd_file_paths, final PathMapper idd_mapper) {
        final ByteReader iv_reader;
        if ((iv_reader = new ByteReader(idd_file_paths, 0, idd_file_paths.length)).remaining() < 4) {
            return idd_file_paths;
        }
        final int iv_dataBegOffs = iv_reader.position();
        final int iv_dataEndOffs = iv_dataBegOffs + iv_reader.remaining();
        final int iv_pathHdrLen = iv_reader.readInt();
        final int iv_pathsEndOffs = iv_dataBegOffs + iv_pathHdrLen;
        if (iv_pathsEndOffs < iv_reader.position() || iv_pathsEndOffs > iv_dataEndOffs) {
            return idd_file_paths;
        }
        iv_reader.seek(iv_pathsEndOffs);
        final Vector iv_paths = new Vector();
        int iv_size = iv_pathHdrLen;
        while (iv_reader.remaining() >= 4) {
            final String iv_path = iv_reader.readString(iv_reader.remaining() >> 1);
            final ClipEntry iv_entry;
            if ((iv_entry = idd_mapper.lookup(iv_path, false)) == null) {
                continue;
            }
            final String iv_mapped = RdpSession.mapEntryPath(iv_entry, iv_path);
            iv_paths.addElement(iv_mapped);
            iv_size += iv_mapped.length() + 1 << 1;
        }
        final ByteWriter iv_writer;
        (iv_writer = new ByteWriter(iv_size + iv_reader.remaining())).begin(0);
        iv_writer.writeBytes(idd_file_paths, iv_dataBegOffs, iv_pathHdrLen);
        for (int iv_count = iv_paths.size(), idv_i = 0; idv_i < iv_count; ++idv_i) {
            iv_writer.writeUnicodeZ((String)iv_paths.elementAt(idv_i));
        }
        iv_writer.writeBytes(idd_file_paths, iv_reader.position(), iv_reader.remaining());
        iv_writer.finish();
        return ByteUtils.copyOf(iv_writer.buffer, iv_writer.length());
    }
    private static Vector copyListToVector(final List idd_list) {
        final Iterator iv_it = idd_list.iterator();
        final Vector iv_flist = new Vector();
        while (iv_it.hasNext()) {
            iv_flist.addElement(iv_it.next());
        }
        return iv_flist;
    }
    private static Vector parseFileListBytes(final byte[] idd_file_paths) {
        final ByteReader iv_reader;
        if ((iv_reader = new ByteReader(idd_file_paths, 0, idd_file_paths.length)).remaining() < 4) {
            return null;
        }
        final int iv_dataBegOffs = iv_reader.position();
        final int iv_dataEndOffs = iv_dataBegOffs + iv_reader.remaining();
        final int iv_pathsEndOffs;
        if ((iv_pathsEndOffs = iv_dataBegOffs + iv_reader.readInt()) < iv_reader.position() || iv_pathsEndOffs > iv_dataEndOffs) {
            return null;
        }
        iv_reader.seek(iv_pathsEndOffs);
        final Vector iv_paths = new Vector();
        while (iv_reader.remaining() >= 4) {
            final String iv_path = iv_reader.readString(iv_reader.remaining() >> 1);
            iv_paths.addElement(new File(iv_path));
        }
        return iv_paths;
    }
    // CF_HDROP layout: 20 byte DROPFILES header, null-terminated unicode paths, final null
    private static byte[] buildFileListBytes(final Vector idd_paths) {
        final Vector iv_cpaths = new Vector();
        int iv_size = 20;
        for (int iv_paths_size = idd_paths.size(), idv_i = 0; idv_i < iv_paths_size; ++idv_i) {
            final Object iv_path;
            if ((iv_path = idd_paths.elementAt(idv_i)) != null) {
                if (iv_path instanceof File) {
                    final String iv_cpath;
                    iv_size += (iv_cpath = ((File)iv_path).getPath()).length() + 1 << 1;
                    iv_cpaths.addElement(iv_cpath);
                }
            }
        }
        iv_size += 2;
        final ByteWriter iv_writer;
        (iv_writer = new ByteWriter(iv_size)).begin(0);
        iv_writer.writeInt(20);
        iv_writer.writeInt(0);
        iv_writer.writeInt(0);
        iv_writer.writeInt(0);
        iv_writer.writeInt(1);
        for (int idv_i = 0, iv_paths_size = iv_cpaths.size(); idv_i < iv_paths_size; ++idv_i) {
            iv_writer.writeUnicodeZ((String)iv_cpaths.elementAt(idv_i));
        }
        iv_writer.writeShort(0);
        iv_writer.finish();
        return ByteUtils.copyOf(iv_writer.buffer, iv_writer.length());
    }
    private static String toFileUrl(final File idd_file) throws MalformedURLException {
        String iv_fileURL;
        if ((iv_fileURL = SystemUtils.getInstance().toURL(idd_file).toExternalForm()).startsWith("file:") && !iv_fileURL.startsWith("file://")) {
            iv_fileURL = new StringBuffer().append("file://").append(iv_fileURL.substring(5)).toString();
        }
        return iv_fileURL;
    }
    private static String joinFileUrls(final Vector idd_flist, final String idd_separator) throws IOException {
        if (idd_flist == null) {
            return "";
        }
        final int iv_count = idd_flist.size();
        final StringBuffer iv_sb = new StringBuffer();
        for (int idv_j = 0; idv_j < iv_count; ++idv_j) {
            iv_sb.append(toFileUrl((File)idd_flist.elementAt(idv_j)));
            if (idv_j + 1 < iv_count) {
                iv_sb.append(idd_separator);
            }
        }
        return iv_sb.toString();
    }
    private static String joinFileUrlsCrlf(final Vector idd_flist) throws IOException {
        return joinFileUrls(idd_flist, "\r\n");
    }
    private static String buildPlistXml(final Vector idd_flist) throws IOException {
        final PlistNode iv_root = new PlistNode("plist");
        iv_root.setAttribute("version", "1.0");
        final PlistNode iv_i_arrayNode = new PlistNode("array");
        iv_root.addChild(iv_i_arrayNode);
        for (int idv_count = idd_flist.size(), idv_i = 0; idv_i < idv_count; ++idv_i) {
            final String iv_fileURL = toFileUrl((File)idd_flist.elementAt(idv_i));
            final PlistNode iv_fileURLNode = new PlistNode("string");
            iv_fileURLNode.setText(iv_fileURL);
            iv_i_arrayNode.addChild(iv_fileURLNode);
        }
        iv_i_arrayNode.addChild(new PlistNode("string"));
        return iv_root.toXml("", "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">", 0);
    }
    private static Vector parseUriList(final String idd_textUriList) throws IOException {
        final StringTokenizer iv_rows = new StringTokenizer(idd_textUriList, "\r\n");
        final Vector iv_files = new Vector();
        final SystemUtils iv_utils = SystemUtils.getInstance();
        while (iv_rows.hasMoreTokens()) {
            final String iv_row;
            if ((iv_row = iv_rows.nextToken()).length() == 0) {
                continue;
            }
            if (!iv_row.startsWith("file://")) {
                continue;
            }
            final File iv_file;
            if ((iv_file = iv_utils.toFile(new URL(iv_row))) == null) {
                continue;
            }
            iv_files.addElement(iv_file);
        }
        return iv_files;
    }
    private static Vector parseXmlUriList(final String idd_uri_list) throws IOException {
        try {
            final PlistNode iv_plist;
            if ((iv_plist = PlistNode.parse(idd_uri_list, false)).name.equals("plist")) {
                final PlistNode iv_i_arrayNode;
                if ((iv_i_arrayNode = iv_plist.findChild("array")) != null) {
                    final SystemUtils iv_utils = SystemUtils.getInstance();
                    final int iv_i_arraySize = iv_i_arrayNode.children.size();
                    final Vector iv_files = new Vector();
                    for (int idv_i = 0; idv_i < iv_i_arraySize; ++idv_i) {
                        final PlistNode iv_c_stringNode;
                        if ((iv_c_stringNode = iv_i_arrayNode.childAt(idv_i)).name.equals("string")) {
                            final String iv_c_url;
                            if ((iv_c_url = iv_c_stringNode.text).startsWith("file://")) {
                                final File iv_c_file;
                                if ((iv_c_file = iv_utils.toFile(new URL(iv_c_url))) == null) {
                                    continue;
                                }
                                iv_files.addElement(iv_c_file);
                            }
                        }
                    }
                    return iv_files;
                }
            }
        }
        catch (ParseException ex) {}
        throw new IOException("invalid XML text/uri-list");
    }
    private byte[] requestServerData(final int idd_srvformat) throws IOException, InterruptedException {
        while (!this.pendingRequests.isEmpty()) {
            final int iv_timeout;
            if ((iv_timeout = 3000 - (int)(System.currentTimeMillis() - this.lastActivityTime)) <= 0) {
                throw new InterruptedIOException("RDP timeout occurred");
            }
            this.wait(iv_timeout);
        }
        final int[] iv_format_ids;
        if ((iv_format_ids = this.serverFormatIds) == null) {
            throw new IOException("RDP-CLIPRDR no data");
        }
        final int iv_cnt = this.serverFormatCount;
        for (int idv_i = 0; idv_i < iv_cnt; ++idv_i) {
            if (iv_format_ids[idv_i] == idd_srvformat) {
                final byte[] iv_data;
                if ((iv_data = this.serverDataCache[idv_i]) != null) {
                    if (iv_data == RdpClipboardChannel.emptyBytes) {
                        throw new InterruptedIOException("RDP timeout occurred");
                    }
                    return iv_data;
                }
                else {
                    final int iv_srcache_idx = idv_i;
                    this.lastActivityTime = System.currentTimeMillis();
                    final byte[][] iv_srvdata_cache = this.serverDataCache;
                    final ByteWriter iv_requestPdu;
                    (iv_requestPdu = new ByteWriter(50)).begin(38);
                    iv_requestPdu.writeShort(4);
                    iv_requestPdu.writeShort(0);
                    iv_requestPdu.writeInt(4);
                    iv_requestPdu.writeInt(idd_srvformat);
                    iv_requestPdu.finish();
                    final Object[] iv_request = {new Integer(idd_srvformat), null, iv_srvdata_cache, new Integer(iv_srcache_idx)};
                    this.pendingRequests.addElement(iv_request);
                    this.sendMessage(iv_requestPdu.buffer, iv_requestPdu.offset, iv_requestPdu.length());
                    int idv_timeout = 3000;
                    if (idd_srvformat == 15) {
                        idv_timeout = 10000;
                    }
                    while (iv_request[0] != null) {
                        final int iv_timeout2;
                        if ((iv_timeout2 = idv_timeout - (int)(System.currentTimeMillis() - this.lastActivityTime)) <= 0) {
                            if (this.serverFormatIds == iv_format_ids) {
                                this.serverDataCache[iv_srcache_idx] = RdpClipboardChannel.emptyBytes;
                            }
                            throw new InterruptedIOException("RDP timeout occurred");
                        }
                        this.wait(iv_timeout2);
                    }
                    final byte[] iv_data2;
                    if ((iv_data2 = (byte[])iv_request[1]) == null) {
                        throw new IOException("RDP-CLIPRDR no data");
                    }
                    return iv_data2;
                }
            }
        }
        return null;
    }
    private synchronized byte[] requestServerDataSafe(final int idd_format) {
        try {
            final byte[] iv_data;
            if ((iv_data = this.requestServerData(idd_format)) != null) {
                return iv_data;
            }
            this.session.logWarning(new StringBuffer().append("CLIPRDR - invalid server format requested 0x").append(Integer.toHexString(idd_format)).toString());
            return null;
        }
        catch (Throwable t) {
            ByteUtils.checkThrowable(t);
            this.session.logError("CLIPRDR - server data request failed", t);
            return null;
        }
    }
    @Override
    public synchronized final Object getTransferData(final DataFlavor idd_flavor) throws UnsupportedFlavorException, IOException {
        if (this.traceEnabled) {
            this.logLine(new StringBuffer().append("getTransferData A: ds_flavor=").append(idd_flavor).append(" this.dsr_dataflavors=").append(this.offeredFlavors).append(" dsr_srvdata_cache=").append(this.cachedData).toString());
        }
        final DataFlavor[] iv_flavors = this.offeredFlavors;
        final Object[] iv_cache = this.cachedData;
        int iv_index;
        if (iv_flavors != null && iv_cache != null && idd_flavor != null && (iv_index = ByteUtils.indexOf(iv_flavors, idd_flavor)) >= 0) {
            if (this.traceEnabled) {
                this.logLine(new StringBuffer().append("getTransferData B: dsr_srvdata_cache[").append(iv_index).append("]=").append(iv_cache[iv_index]).toString());
            }
            final Object iv_data;
            if ((iv_data = iv_cache[iv_index]) != null) {
                return iv_data;
            }
            final int[] iv_formatIds = new int[3];
            final int iv_fids_len = flavorToFormatIds(idd_flavor, iv_formatIds, null, 0);
            int iv_searchFormatId = 0;
            int iv_formatId = 0;
            for (int idv_i = 0; idv_i < iv_fids_len; ++idv_i) {
                if ((iv_searchFormatId = iv_formatIds[idv_i]) < 49152) {
                    iv_formatId = iv_searchFormatId;
                    break;
                }
                // registered formats: use the server's id of the first offered variant
                if ((iv_formatId = this.flavorIdMap[iv_searchFormatId - 49152]) != 0) {
                    break;
                }
            }
            if (iv_searchFormatId == 0) {
                throw new UnsupportedFlavorException(idd_flavor);
            }
            try {
                byte[] iv_data2;
                if ((iv_data2 = this.requestServerData(iv_formatId)) == null) {
                    if (iv_formatId == 13) {
                        return "";
                    }
                    throw new IOException(new StringBuffer().append("RDP-CLIPRDR invalid format 0x").append(Integer.toHexString(iv_formatId)).toString());
                }
                else {
                    Object iv_toret = null;
                    if (idd_flavor.equals(DataFlavor.stringFlavor)) {
                        String iv_s = null;
                        switch (iv_searchFormatId) {
                        case 7: {
                            iv_s = new String(iv_data2, 0, Math.max(iv_data2.length - 1, 0), "Cp437");
                            break;
                        }
                        case 13: {
                            iv_s = ByteReader.decodeUnicode(iv_data2, 0, iv_data2.length, Math.max((iv_data2.length >> 1) - 1, 0));
                            break;
                        }
                        case 1: {
                            iv_s = new String(iv_data2, 0, Math.max(iv_data2.length - 1, 0), "Cp1252");
                            break;
                        }
                        default: {
                            throw new Error(new StringBuffer().append("invalid text format 0x").append(Integer.toHexString(iv_searchFormatId)).toString());
                        }
                        }
                        int idv_zeroIndex;
                        if ((idv_zeroIndex = iv_s.indexOf(0)) >= 0) {
                            iv_s = iv_s.substring(0, idv_zeroIndex);
                        }
                        final String iv_newline;
                        iv_toret = ((iv_newline = Features.lineSeparator()).equals("\r\n") ? iv_s : ByteUtils.replaceAll(iv_s, "\r\n", iv_newline));
                    }
                    else if (idd_flavor.equals(RdpClipboardChannel.rtfFlavor)) {
                        iv_toret = iv_data2;
                    }
                    else if (idd_flavor.equals(RdpClipboardChannel.richTextFlavor)) {
                        iv_toret = new String(iv_data2);
                    }
                    else if (idd_flavor.equals(RdpClipboardChannel.htmlFlavor)) {
                        switch (iv_searchFormatId) {
                        case 49153: {
                            iv_toret = new String(iv_data2, "UTF8");
                            break;
                        }
                        case 49154: {
                            String iv_decoded_s = null;
                            try {
                                iv_decoded_s = parseHtmlClipboard(iv_data2);
                            }
                            catch (Exception iv_e) {
                                iv_e.printStackTrace();
                                throw new IOException(iv_e.getMessage());
                            }
                            iv_toret = iv_decoded_s;
                            break;
                        }
                        default: {
                            throw new Error(new StringBuffer().append("invalid HTML format 0x").append(Integer.toHexString(iv_searchFormatId)).toString());
                        }
                        }
                        if (((String)iv_toret).endsWith("\u0000")) {
                            iv_toret = ((String)iv_toret).substring(0, ((String)iv_toret).length() - 1);
                        }
                    }
                    else if (idd_flavor.equals(RdpClipboardChannel.imageFlavor)) {
                        final ByteArrayInputStream iv_bais = new ByteArrayInputStream(iv_data2);
                        final ImageProducer iv_producer = ImageStreamDecoder.decode(iv_bais);
                        iv_toret = Toolkit.getDefaultToolkit().createImage(iv_producer);
                    }
                    else if (idd_flavor.equals(RdpClipboardChannel.pngFlavor) || idd_flavor.equals(RdpClipboardChannel.tiffFlavor) || idd_flavor.equals(RdpClipboardChannel.jpegFlavor)) {
                        return new ByteArrayInputStream(iv_data2);
                    }
                    else if (idd_flavor.equals(RdpClipboardChannel.urlFlavor)) {
                        String iv_s2 = null;
                        switch (iv_searchFormatId) {
                        case 49161: {
                            final String iv_ansiString = new String(iv_data2, 0, Math.max(iv_data2.length - 1, 0), "Cp1252");
                            iv_s2 = ByteUtils.truncateAt(iv_ansiString, (char)0);
                            break;
                        }
                        case 49162: {
                            iv_s2 = ByteReader.decodeUnicodeAll(iv_data2, 0, iv_data2.length, Math.max(iv_data2.length >> 1, 0));
                            break;
                        }
                        default: {
                            throw new Error(new StringBuffer().append("invalid URL format 0x").append(Integer.toHexString(iv_searchFormatId)).toString());
                        }
                        }
                        iv_toret = new URL(iv_s2);
                    }
                    else if (idd_flavor.equals(RdpClipboardChannel.kdeUriListFlavor)) {
                        final Vector iv_flist = parseFileListBytes(iv_data2);
                        final String iv_s3 = joinFileUrlsCrlf(iv_flist);
                        final byte[] iv_bytes2 = ByteUtils.toBytes(iv_s3);
                        iv_toret = new ByteArrayInputStream(iv_bytes2);
                    }
                    else if (idd_flavor.equals(RdpClipboardChannel.gnomeFilesFlavor)) {
                        final Vector iv_flist = parseFileListBytes(iv_data2);
                        final String iv_s3 = new StringBuffer().append("copy\n").append(joinFileUrls(iv_flist, "\n")).toString();
                        final byte[] iv_bytes3 = ByteUtils.toBytes(iv_s3);
                        iv_toret = new ByteArrayInputStream(iv_bytes3);
                    }
                    else if (idd_flavor.equals(RdpClipboardChannel.uriListFlavor)) {
                        final Vector iv_flist = parseFileListBytes(iv_data2);
                        if (Features.isMac()) {
                            iv_toret = buildPlistXml(iv_flist);
                        }
                        else {
                            iv_toret = joinFileUrlsCrlf(iv_flist);
                        }
                    }
                    else {
                        if (!idd_flavor.equals(RdpClipboardChannel.fileListFlavor)) {
                            return null;
                        }
                        iv_toret = parseFileListBytes(iv_data2);
                    }
                    if (this.traceEnabled) {
                        this.logLine(new StringBuffer().append("getTransferData C: ds_data=").append(iv_toret).toString());
                    }
                    return iv_cache[iv_index] = iv_toret;
                }
            }
            catch (InterruptedIOException iv_e2) {
                if (this.traceEnabled) {
                    this.logLine(new StringBuffer().append("getTransferData D: ds_e=").append(iv_e2).toString());
                }
                return null;
            }
            catch (InterruptedException iv_e3) {
                if (this.traceEnabled) {
                    this.logLine(new StringBuffer().append("getTransferData E: ds_e=").append(iv_e3).toString());
                }
                throw new IOException(iv_e3.getMessage());
            }
        }
        throw new UnsupportedFlavorException(idd_flavor);
    }
    @Override
    public synchronized final DataFlavor[] getTransferDataFlavors() {
        if (this.offeredFlavors == null) {
            return new DataFlavor[0];
        }
        return this.offeredFlavors.clone();
    }
    @Override
    public synchronized final boolean isDataFlavorSupported(final DataFlavor idd_flavor) {
        final DataFlavor[] iv_flavors;
        if ((iv_flavors = this.offeredFlavors) == null || idd_flavor == null) {
            return false;
        }
        if (ByteUtils.indexOf(iv_flavors, idd_flavor) != -1) {
            return true;
        }
        return false;
    }
    @Override
    public final void lostOwnership(final Clipboard idd_clipboard, final Transferable idd_contents) {
        if (this.traceEnabled) {
            this.logLine(new StringBuffer().append("lostOwnership: ds_clipboard=").append(idd_clipboard).append(" ds_contents=").append(idd_contents).append(" bo_jclip_empty_mode=").append(this.emptyClipboardMode).append(" java_owner=").append((Object)null).append(" rdp_owner=").append(ownerTagOf(currentOwner())).toString());
        }
        synchronized (this) {
            if (!this.initialized) {
                return;
            }
            this.emptyClipboardMode = false;
            this.clearOwnership();
        }
    }
    private void enqueueAsync(final int idd_opcode, final Object idd_arg) {
        final boolean iv_wasEmpty;
        final Vector iv_q = this.asyncQueue;
        synchronized (iv_q) {
            iv_wasEmpty = this.asyncQueue.isEmpty();
            iv_q.addElement(new Object[] { new Integer(idd_opcode), idd_arg });
        }
        if (iv_wasEmpty) {
            EventQueue.post(this, 2, null);
        }
    }
    @Override
    public final void processAsyncQueue(final int idd_kind, final Object idd_arg) {
        switch (idd_kind) {
        case 2: {
            final Vector iv_queue = this.asyncQueue;
            while (true) {
                Object[] iv_entry;
                synchronized (iv_queue) {
                    if (iv_queue.isEmpty()) {
                        return;
                    }
                    iv_entry = (Object[])iv_queue.elementAt(0);
                }
                try {
                    final int idv_type = (int)iv_entry[0];
                    final Object idv_task_data = iv_entry[1];
                    switch (idv_type) {
                    case 0:
                    case 3: {
                        try {
                            final int idv_flags = (int)idv_task_data;
                            final boolean idv_emptyIfEmpty;
                            synchronized (this) {
                                if (this.traceEnabled) {
                                    this.logLine(new StringBuffer().append("ASYNC_CHECK_CONTENTS: im_force=").append(idv_flags).append(" RDP_CLIPBOARD_CHANGE=").append(idv_type == 3).append(" is_owner=").append(this.isCurrentOwner()).append(" bo_sync_c2s_forced=").append(this.forcedSyncC2s).toString());
                                }
                                if (this.isCurrentOwner()) {
                                    break;
                                }
                                if ((idv_flags & 0x1) == 0x0) {
                                    if (this.forcedSyncC2s) {
                                        this.forcedSyncC2s = false;
                                    }
                                    else if (!this.isFormatAllowed(0)) {
                                        this.syncC2sNeeded = true;
                                        break;
                                    }
                                }
                                idv_emptyIfEmpty = ((idv_flags & 0x2) != 0x0);
                            }
                            this.sendFormatList(idv_emptyIfEmpty);
                        }
                        finally {
                            synchronized (this) {
                                this.renderPending = false;
                            }
                        }
                        break;
                    }
                    case 1: {
                        final DataFlavor[] iv_flavors = (DataFlavor[])idv_task_data;
                        final Clipboard iv_systemclip;
                        boolean iv_isempty = false;
                        int idv_tries;
                        synchronized (this) {
                            iv_systemclip = this.systemClipboard;
                            if (this.traceEnabled) {
                                this.logLine(new StringBuffer().append("ASYNC_SET_CONTENTS: ds_c=").append(iv_systemclip).append(" dsr_dfs=").append(iv_flavors).append(" this.dsr_dataflavors=").append(this.offeredFlavors).append(" java_owner=").append((Object)null).toString());
                            }
                            if (iv_systemclip == null || iv_flavors != null && this.offeredFlavors != iv_flavors) {
                                break;
                            }
                            if (iv_flavors == null) {
                                iv_isempty = true;
                            }
                            this.lastData = null;
                            ++this.generation;
                            idv_tries = 0;
                        }
                        while (idv_tries < 10) {
                            try {
                                if (iv_isempty) {
                                    iv_systemclip.setContents(RdpClipboardChannel.emptyTransferable, this);
                                    this.emptyClipboardMode = true;
                                    break;
                                }
                                iv_systemclip.setContents(this, this);
                                this.emptyClipboardMode = false;
                                break;
                            }
                            catch (IllegalStateException illegalStateException) {
                                this.session.logError("CLIPRDR - set contents failed", illegalStateException);
                                try {
                                    Thread.sleep(100L);
                                    ++idv_tries;
                                }
                                catch (InterruptedException e) {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        final int iv_reqformat = (int)idv_task_data;
                        final RdpClipboardChannel iv_owner;
                        byte[] iv_data;
                        if ((iv_owner = currentOwner()) != null) {
                            if (this.traceEnabled) {
                                this.logLine(new StringBuffer().append("ASYNC_DATA_REQ: im_reqformat=0x").append(Integer.toHexString(iv_reqformat)).append(" rdp_owner=").append(iv_owner).toString());
                            }
                            iv_data = iv_owner.requestServerDataSafe(iv_reqformat);
                        }
                        else {
                            if (this.traceEnabled) {
                                this.logLine(new StringBuffer().append("ASYNC_DATA_REQ: im_reqformat=0x").append(Integer.toHexString(iv_reqformat)).toString());
                            }
                            iv_data = this.getDataForFormat(iv_reqformat, false);
                        }
                        if (iv_data != null && iv_reqformat == 15) {
                            iv_data = remapFileList(iv_data, this.session.getPathMapper("ms"));
                        }
                        final int iv_data_len = (iv_data != null) ? iv_data.length : 0;
                        final ByteWriter iv_response;
                        (iv_response = new ByteWriter(iv_data_len + 46)).begin(38);
                        iv_response.writeShort(5);
                        iv_response.writeShort((iv_data != null) ? 1 : 2);
                        iv_response.writeInt(iv_data_len);
                        if (iv_data != null) {
                            iv_response.writeAll(iv_data);
                        }
                        iv_response.finish();
                        this.sendMessage(iv_response.buffer, iv_response.offset, iv_response.length());
                        synchronized (this) {
                            --this.pendingDataRequests;
                        }
                        break;
                    }
                    case 6: {
                        synchronized (this) {
                            if (this.traceEnabled) {
                                this.logLine(new StringBuffer().append("ASYNC_SYNCHRONIZE_S2C_DATA: bo_sync_s2c_needed=").append(this.syncS2cNeeded).append(" imr_srvformat_ids=").append(this.serverFormatIds).append(" im_nformats=").append(this.serverFormatCount).toString());
                            }
                            if (!this.syncS2cNeeded) {
                                break;
                            }
                            this.syncS2cNeeded = false;
                            final int[] iv_format_ids = this.serverFormatIds;
                            final int iv_format_count = this.serverFormatCount;
                            final String[] iv_format_names = this.serverFormatNames;
                            if (iv_format_ids != null) {
                                this.setLocalFormats(iv_format_count, iv_format_ids, iv_format_names);
                            }
                        }
                        break;
                    }
                    case 5: {
                        final int iv_renderFormat = (int)idv_task_data;
                        final NativeNotif iv_notifier;
                        if ((iv_notifier = this.nativeNotifier) != null) {
                            try {
                                byte[] iv_data;
                                synchronized (this) {
                                    if (this.traceEnabled) {
                                        this.logLine(new StringBuffer().append("ASYNC_NATIVE_CLIPBOARD_RENDER: is_owner=").append(this.isCurrentOwner()).append(" im_srvformat=0x").append(Integer.toHexString(iv_renderFormat)).toString());
                                    }
                                    if (!this.isCurrentOwner()) {
                                        break;
                                    }
                                    iv_data = this.requestServerData(iv_renderFormat);
                                }
                                if (this.traceEnabled) {
                                    this.logLine(new StringBuffer().append("ASYNC_NATIVE_CLIPBOARD_RENDER: byr_data=").append(iv_data).toString());
                                }
                                if (iv_data != null) {
                                    iv_notifier.render(iv_renderFormat, iv_data, iv_data.length);
                                    break;
                                }
                            }
                            catch (Exception iv_e) {
                                if (this.traceEnabled) {
                                    this.logLine(new StringBuffer().append("ASYNC_NATIVE_CLIPBOARD_RENDER: EXC ds_e=").append(iv_e).toString());
                                }
                            }
                            iv_notifier.render(iv_renderFormat, null, 0);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                }
                catch (Throwable iv_t) {
                    this.session.logError("CLIPRDR - async request failed", iv_t);
                    if (this.traceEnabled) {
                        this.logLine(new StringBuffer().append("workthread_run: EXC ds_e=").append(iv_t).toString());
                    }
                }
                synchronized (iv_queue) {
                    if (!iv_queue.isEmpty()) {
                        iv_queue.removeElement(iv_entry);
                        if (iv_queue.isEmpty()) {
                            return;
                        }
                        continue;
                    }
                    return;
                }
            }
        }
        default: {
            super.processAsyncQueue(idd_kind, idd_arg);
            return;
        }
        }
    }
    private static synchronized RdpClipboardChannel currentOwner() {
        if (RdpClipboardChannel.owner == null) {
            return null;
        }
        return (RdpClipboardChannel)SystemUtils.getInstance().deref(RdpClipboardChannel.owner);
    }
    private static synchronized void setCurrentOwner(final RdpClipboardChannel idd_channel) {
        RdpClipboardChannel.owner = SystemUtils.getInstance().makeRef(idd_channel);
    }
    private static synchronized void clearCurrentOwner(final RdpClipboardChannel idd_channel) {
        if (RdpClipboardChannel.owner == null) {
            return;
        }
        if (idd_channel == SystemUtils.getInstance().deref(RdpClipboardChannel.owner)) {
            RdpClipboardChannel.owner = null;
        }
    }
    private static synchronized void registerSession(final RdpClipboardChannel idd_rc) {
        final Vector iv_sessions = RdpClipboardChannel.sessionRegistry;
        SystemUtils iv_utils = SystemUtils.getInstance();
        int iv_count = iv_sessions.size();
        for (int idv_i = 0; idv_i < iv_count; ++idv_i) {
            final Object iv_channel;
            if ((iv_channel = iv_utils.deref(iv_sessions.elementAt(idv_i))) == null) {
                iv_sessions.removeElementAt(idv_i--);
                --iv_count;
            }
            else {
                if (iv_channel == idd_rc) {
                    return;
                }
                continue;
            }
        }
        iv_sessions.addElement(iv_utils.makeRef(idd_rc));
    }
    private static synchronized void unregisterSession(final RdpClipboardChannel idd_rc) {
        final Vector iv_sessions = RdpClipboardChannel.sessionRegistry;
        SystemUtils iv_utils = SystemUtils.getInstance();
        int iv_count = iv_sessions.size();
        for (int idv_i = 0; idv_i < iv_count; ++idv_i) {
            final Object iv_channel;
            if ((iv_channel = iv_utils.deref(iv_sessions.elementAt(idv_i))) == null) {
                iv_sessions.removeElementAt(idv_i--);
                --iv_count;
            }
            else {
                if (iv_channel == idd_rc) {
                    iv_sessions.removeElementAt(idv_i);
                    return;
                }
                continue;
            }
        }
    }
    private static synchronized void notifySessions(final RdpClipboardChannel idd_rc) {
        final Vector iv_sessions = RdpClipboardChannel.sessionRegistry;
        SystemUtils iv_utils = SystemUtils.getInstance();
        int iv_count = iv_sessions.size();
        for (int idv_i = 0; idv_i < iv_count; ++idv_i) {
            final RdpClipboardChannel iv_channel;
            if ((iv_channel = (RdpClipboardChannel)iv_utils.deref(iv_sessions.elementAt(idv_i))) == null) {
                iv_sessions.removeElementAt(idv_i--);
                --iv_count;
            }
            else {
                if (iv_channel != idd_rc) {
                    iv_channel.enqueueAsync(3, new Integer(0));
                }
            }
        }
    }
}

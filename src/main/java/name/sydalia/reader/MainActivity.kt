/*
 * Connects a Flutter UI to Android for three jobs: importing files that are opened or shared into
 * the app, scanning storage for .epub and .pdf books, and putting PNG images into the gallery or
 * into another app. Incoming intents are copied on a worker thread into cache/incoming and queued
 * in the shared pendingFiles list. Dart is then told with onFilesReady and collects the paths by
 * calling takePending. Scanner calls on a second channel either open system screens, whose answers
 * come back through onActivityResult or onRequestPermissionsResult matched by request code and one
 * stored Result, or run on a new thread that posts its reply to the main looper.
 */
package name.sydalia.reader

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream

class MainActivity : FlutterActivity() {
    companion object {
        private const val TAG = "MainActivity"
        private const val CHANNEL = "reader/incoming_files"
        /**
         * Held in the companion, so it outlives a single activity instance. Worker threads fill it
         * and the channel handler drains it, so every access synchronizes on the list itself.
         */
        private val pendingFiles = mutableListOf<String>()
        /**
         * MethodChannel replies and invokeMethod are done on the main thread, so every worker
         * thread posts its reply through this handler.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Null until configureFlutterEngine runs. If it is still null when a copy finishes, the
         * onFilesReady notice is dropped, but the path stays queued for the next takePending.
         */
        private var channel: MethodChannel? = null

        private const val SCAN_CHANNEL = "reader/book_scanner"
        private const val SCAN_PREFS = "book_scanner"
        private const val KEY_TREE_URI = "tree_uri"
        private const val KEY_TREE_NAME = "tree_name"
        /**
         * These request codes tell apart the three asynchronous answers routed in onActivityResult
         * and onRequestPermissionsResult.
         */
        private const val REQ_PICK_FOLDER = 4101
        private const val REQ_ALL_FILES = 4102
        private const val REQ_READ_STORAGE = 4103
    }

    /**
     * Written by cancelScan on the main thread and read by the scan loops on worker threads, hence
     * volatile. Each scan resets it to false when it starts, so only a cancel that arrives while a
     * scan is running stops it.
     */
    @Volatile
    private var scanCancelled = false
    /**
     * Allows at most one folder picker at a time. It is set just before the picker starts and
     * cleared as soon as its answer is taken.
     */
    private var pendingPickResult: MethodChannel.Result? = null
    /**
     * Shared by both permission paths (the settings screen on Android 11+ and the runtime
     * permission dialog on older versions), so only one request of either kind can be pending.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 允许内容延伸进刘海区。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes object is assigned back to the window, because changing the returned
            // copy alone does not reach the window.
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Handles the intent that launched the activity. Intents that arrive later for the same
        // instance come through onNewIntent instead.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val c = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        c.setMethodCallHandler { call, result ->
            when (call.method) {
                "takePending" -> {
                    // The copy and the clear happen under one lock. A path added at the same
                    // moment lands in either this snapshot or the next one, never in both and
                    // never in neither.
                    val snapshot: List<String>
                    synchronized(pendingFiles) {
                        snapshot = pendingFiles.toList()
                        pendingFiles.clear()
                    }
                    result.success(snapshot)
                }
                "shareToMoments" -> {
                    val filePath = call.argument<String>("filePath")
                    val description = call.argument<String>("description") ?: ""
                    if (filePath.isNullOrBlank()) {
                        result.error("INVALID_PATH", "filePath is empty", null)
                        return@setMethodCallHandler
                    }
                    // The boolean sent back only says whether a share activity was started; it
                    // says nothing about whether the share completed.
                    result.success(shareToMomentsDirect(filePath, description))
                }
                "shareToWeChat" -> {
                    val filePath = call.argument<String>("filePath")
                    if (filePath.isNullOrBlank()) {
                        result.error("INVALID_PATH", "filePath is empty", null)
                        return@setMethodCallHandler
                    }
                    // Names one exact activity in the target package.
                    result.success(shareDirect(filePath, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"))
                }
                "shareToXiaohongshu" -> {
                    val filePath = call.argument<String>("filePath")
                    if (filePath.isNullOrBlank()) {
                        result.error("INVALID_PATH", "filePath is empty", null)
                        return@setMethodCallHandler
                    }
                    // A null class name only restricts the intent to the package, which leaves the
                    // choice of activity inside that package to the system.
                    result.success(shareDirect(filePath, "com.xingin.xhs", null))
                }
                "saveToGallery" -> {
                    val filePath = call.argument<String>("filePath")
                    if (filePath.isNullOrBlank()) {
                        result.error("INVALID_PATH", "filePath is empty", null)
                        return@setMethodCallHandler
                    }
                    result.success(saveImageToGallery(filePath))
                }
                else -> result.notImplemented()
            }
        }
        channel = c

        val scanChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SCAN_CHANNEL)
        scanChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "pickFolder" -> pickScanFolder(result)
                "lastFolder" -> result.success(lastScanFolderInfo())
                "scanFolder" -> {
                    val key = call.argument<String>("key")
                    if (key.isNullOrBlank()) {
                        result.error("INVALID_KEY", "key is empty", null)
                    } else {
                        // Scans and copies run on a bare thread so the main thread is not blocked.
                        // Each worker replies exactly once, posted back through mainHandler.
                        Thread { scanFolderTree(key, result) }.start()
                    }
                }
                "copyToCache" -> {
                    val uri = call.argument<String>("uri")
                    if (uri.isNullOrBlank()) {
                        result.error("INVALID_URI", "uri is empty", null)
                    } else {
                        Thread { copyScanUriToCache(uri, result) }.start()
                    }
                }
                "hasFullScanPermission" -> result.success(hasFullScanPermission())
                "requestFullScanPermission" -> requestFullScanPermission(result)
                "scanAllStorage" -> Thread { scanAllStorage(result) }.start()
                "cancelScan" -> {
                    // Replies at once. The running scan notices the flag and answers its own call
                    // with CANCELLED.
                    scanCancelled = true
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * 系统文件夹选择器（SAF）。选中后尝试获得该文件夹（含子目录）的持久读权限，
     * 返回 {name, key} —— key 是可持久化的 tree uri 字符串。用户取消返回 null。
     */
    @Suppress("DEPRECATION")
    private fun pickScanFolder(result: MethodChannel.Result) {
        if (pendingPickResult != null) {
            result.error("BUSY", "folder picker already active", null)
            return
        }
        // Opens the system folder picker. The read flag is set on the request intent.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        try {
            // Stored before the picker starts so that onActivityResult can find it. The catch
            // clears it again so a failed launch does not block later picks with BUSY.
            pendingPickResult = result
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQ_PICK_FOLDER)
        } catch (e: ActivityNotFoundException) {
            pendingPickResult = null
            result.error("NO_PICKER", "document picker unavailable", null)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQ_PICK_FOLDER -> {
                // The Result is taken and cleared first so it is answered only once. A null here
                // means this activity did not start the pick, so the call goes to super.
                val result = pendingPickResult
                pendingPickResult = null
                if (result == null) {
                    super.onActivityResult(requestCode, resultCode, data)
                    return
                }
                val treeUri = data?.data
                // A cancelled picker or missing data returns null to Dart, which means the user
                // cancelled.
                if (resultCode != Activity.RESULT_OK || treeUri == null) {
                    result.success(null)
                    return
                }
                try {
                    // A persisted grant keeps read access across restarts, which is what
                    // lastScanFolderInfo checks for. If it fails, the folder is still saved and
                    // returned for this session.
                    contentResolver.takePersistableUriPermission(
                        treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                } catch (_: SecurityException) {
                    // 无法持久化时仍返回本次所选文件夹
                }
                result.success(saveLastScanFolder(treeUri))
            }
            REQ_ALL_FILES -> {
                val result = pendingPermissionResult
                pendingPermissionResult = null
                // The resultCode is ignored; the answer is read fresh from hasFullScanPermission.
                // A null pending Result is skipped quietly.
                result?.success(hasFullScanPermission())
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Answers only this activity's own storage request. Any other request code, or a missing
        // pending Result, goes on to super.
        if (requestCode == REQ_READ_STORAGE) {
            val result = pendingPermissionResult
            pendingPermissionResult = null
            if (result != null) {
                result.success(hasFullScanPermission())
                return
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun saveLastScanFolder(treeUri: Uri): Map<String, String> {
        val docId = DocumentsContract.getTreeDocumentId(treeUri)
        // The name is the part of the tree document id after its first colon. For example, the id
        // "primary:Books/Novels" gives "Books/Novels". An id with no colon, or nothing after it,
        // gives a blank string, which falls back to the default label.
        val name = docId.substringAfter(':', "").ifBlank { "已选文件夹" }
        // apply() writes the preferences in the background; the returned map does not wait for the
        // write to finish.
        getSharedPreferences(SCAN_PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_TREE_URI, treeUri.toString())
            .putString(KEY_TREE_NAME, name)
            .apply()
        return mapOf("name" to name, "key" to treeUri.toString())
    }

    /**
     * 上次选过的文件夹（若仍持有读权限）。
     */
    private fun lastScanFolderInfo(): Map<String, String>? {
        val prefs = getSharedPreferences(SCAN_PREFS, Context.MODE_PRIVATE)
        val uriString = prefs.getString(KEY_TREE_URI, null) ?: return null
        // Returns null when the saved uri no longer has a persisted read grant, for example when
        // the grant was revoked or could not be taken at pick time. Dart must then ask for a new
        // pick.
        val hasPermission = contentResolver.persistedUriPermissions.any {
            it.uri.toString() == uriString && it.isReadPermission
        }
        if (!hasPermission) return null
        val name = prefs.getString(KEY_TREE_NAME, null) ?: return null
        return mapOf("name" to name, "key" to uriString)
    }

    /**
     * 递归扫描整棵文件夹树（SAF document tree），收集 .epub / .pdf。
     * 每条记录含 content:// uri、文件名、字节数、以及以所选文件夹名开头的子目录路径。
     */
    private fun scanFolderTree(treeUriString: String, result: MethodChannel.Result) {
        try {
            // Clears any cancel left over from an earlier scan.
            scanCancelled = false
            val treeUri = Uri.parse(treeUriString)
            val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
            // The root label comes from the last saved folder name, not from treeUriString.
            val rootName = getSharedPreferences(SCAN_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TREE_NAME, null) ?: "已选文件夹"

            val books = mutableListOf<Map<String, Any?>>()
            // Breadth-first queue of (document id, relative directory path) pairs, so each book's
            // "dir" reads like "Books/Novels/SciFi".
            val queue = ArrayDeque<Pair<String, String>>()
            queue.add(rootDocId to rootName)

            // Cancellation is checked once per directory, so a directory that is already being
            // listed finishes its rows first.
            while (queue.isNotEmpty() && !scanCancelled) {
                val (docId, dirRel) = queue.removeFirst()
                val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
                val projection = arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE,
                )
                // A null cursor skips that directory without an error. Sorting by display name
                // applies only within one directory; the full list follows breadth-first order.
                val cursor = contentResolver.query(childrenUri, projection, null, null, DocumentsContract.Document.COLUMN_DISPLAY_NAME + " ASC")
                    ?: continue
                cursor.use { c ->
                    while (c.moveToNext()) {
                        // Columns are read by position, matching the order in the projection. Rows
                        // with no id or no name are skipped.
                        val childDocId = c.getString(0) ?: continue
                        val name = c.getString(1) ?: continue
                        val mime = c.getString(2)
                        val size = c.getLong(3)
                        // Subdirectories are queued with their name added to the path. Only files
                        // ending in .epub or .pdf, in any letter case, are collected.
                        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                            queue.add(childDocId to "$dirRel/$name")
                        } else if (
                            name.endsWith(".epub", ignoreCase = true) ||
                            name.endsWith(".pdf", ignoreCase = true)
                        ) {
                            // The document uri is built through the tree, so it is covered by the
                            // grant on the tree.
                            val fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childDocId)
                            books.add(
                                mapOf(
                                    "name" to name,
                                    "size" to size,
                                    "uri" to fileUri.toString(),
                                    "dir" to dirRel,
                                ),
                            )
                        }
                    }
                }
            }
            // The flag is checked again when replying. A cancel that arrives after the loop ends
            // still produces CANCELLED, and the collected books are thrown away.
            mainHandler.post {
                if (scanCancelled) {
                    result.error("CANCELLED", "scan cancelled", null)
                } else {
                    result.success(books)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "scan folder failed: $treeUriString", e)
            // Any failure, such as a uri that cannot be parsed or a revoked grant, becomes
            // SCAN_FAILED carrying the exception message.
            mainHandler.post { result.error("SCAN_FAILED", e.message, null) }
        }
    }

    /** 将扫描出的 content:// 文件复制进 app 缓存，返回绝对路径。 */
    private fun copyScanUriToCache(uriString: String, result: MethodChannel.Result) {
        try {
            val uri = Uri.parse(uriString)
            val dir = File(cacheDir, "scan")
            dir.mkdirs()
            // The millisecond prefix keeps repeated copies of the same book apart, for example
            // "<millis>-book.epub".
            val name = "${System.currentTimeMillis()}-${displayNameOf(uri)}"
            val target = File(dir, name)
            // If the resolver returns no stream, the exception raised here becomes a COPY_FAILED
            // reply.
            contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: throw IllegalStateException("cannot open $uriString")
            mainHandler.post { result.success(target.absolutePath) }
        } catch (e: Exception) {
            Log.w(TAG, "copy scanned file failed: $uriString", e)
            mainHandler.post { result.error("COPY_FAILED", e.message, null) }
        }
    }

    /** 是否已拥有「全盘文件访问」：Android 11+ 看 MANAGE_EXTERNAL_STORAGE，更早看读存储权限。 */
    private fun hasFullScanPermission(): Boolean {
        // On Android 11+ this needs all-files access; older versions only need the runtime
        // read-storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager()
        }
        return checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * 申请「全盘扫描」权限。
     * - Android 11+：跳转系统「所有文件访问」设置页，由用户开启。
     * - Android 10 及以下：申请 READ_EXTERNAL_STORAGE 运行时权限。
     * 根据授权结果异步回调当前是否拥有权限。
     */
    private fun requestFullScanPermission(result: MethodChannel.Result) {
        if (pendingPermissionResult != null) {
            result.error("BUSY", "permission request already active", null)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName"),
                )
                // Stored before launching so that onActivityResult can answer it with
                // REQ_ALL_FILES.
                pendingPermissionResult = result
                @Suppress("DEPRECATION")
                startActivityForResult(intent, REQ_ALL_FILES)
            } catch (e: ActivityNotFoundException) {
                // 单 app 设置页不可用时回退到系统全局页
                try {
                    // Falls back to the system-wide all-files settings screen. It is answered the
                    // same way under the same request code.
                    pendingPermissionResult = result
                    @Suppress("DEPRECATION")
                    startActivityForResult(
                        Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                        REQ_ALL_FILES,
                    )
                } catch (e2: Exception) {
                    // Cleared so later permission requests are not blocked with BUSY.
                    pendingPermissionResult = null
                    result.error("NO_SETTINGS", "all-files settings unavailable", null)
                }
            }
        } else {
            // Answered later in onRequestPermissionsResult under REQ_READ_STORAGE.
            pendingPermissionResult = result
            @Suppress("DEPRECATION")
            requestPermissions(
                arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                REQ_READ_STORAGE,
            )
        }
    }

    /**
     * 全盘扫描：从外部存储根递归，收集所有 .epub / .pdf（File API，需全盘权限）。
     * 跳过 Android 目录与隐藏目录，结果按文件名排序。
     */
    private fun scanAllStorage(result: MethodChannel.Result) {
        try {
            // The permission is checked again on the worker thread, because access could have been
            // revoked since Dart last asked.
            if (!hasFullScanPermission()) {
                mainHandler.post { result.error("NO_PERMISSION", "all files access not granted", null) }
                return
            }
            scanCancelled = false
            val root = Environment.getExternalStorageDirectory()
            // A trailing slash is added so removePrefix leaves a relative directory. With the root
            // "/storage/emulated/0", a file in "/storage/emulated/0/Books" gets dir "Books", and a
            // file directly in the root gets an empty dir.
            val rootPath = root.absolutePath.trimEnd('/') + "/"
            val books = mutableListOf<Map<String, Any?>>()
            // When onEnter returns false, the walk skips that directory and everything below it:
            // any directory named Android, any whose name starts with a dot, and every directory
            // once a cancel is seen. takeWhile also stops the file stream at that point.
            root.walkTopDown()
                .onEnter { dir ->
                    !scanCancelled && dir.name != "Android" && !dir.name.startsWith(".")
                }
                .takeWhile { !scanCancelled }
                .forEach { file ->
                    if (!file.isFile) return@forEach
                    if (!file.name.endsWith(".epub", ignoreCase = true) &&
                        !file.name.endsWith(".pdf", ignoreCase = true)
                    ) return@forEach
                    // The parent is empty only for a file with no parent path, and orEmpty turns
                    // that into an empty dir.
                    val dir = file.parent.orEmpty()
                    val dirRel = "$dir/".removePrefix(rootPath).removeSuffix("/")
                    books.add(
                        mapOf(
                            "name" to file.name,
                            "size" to file.length(),
                            "uri" to Uri.fromFile(file).toString(),
                            "dir" to dirRel,
                        ),
                    )
                }
            // Sorts by file name with plain String ordering, which is case-sensitive. Folder
            // scans, by contrast, are ordered per directory.
            books.sortBy { it["name"] as String }
            mainHandler.post {
                if (scanCancelled) result.error("CANCELLED", "scan cancelled", null)
                else result.success(books)
            }
        } catch (e: Exception) {
            Log.w(TAG, "scan all storage failed", e)
            mainHandler.post { result.error("SCAN_FAILED", e.message, null) }
        }
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // A VIEW intent carries its uri in data and a SEND intent in EXTRA_STREAM. Other actions,
        // or a missing uri, are ignored.
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> extraStreamUri(intent)
            else -> null
        } ?: return
        // Copying runs off the main thread, because it may read a large file through the content
        // resolver.
        Thread { copyToIncomingDir(uri) }.start()
    }

    private fun extraStreamUri(intent: Intent): Uri? {
        // Android 13 adds a typed overload; older versions use the deprecated untyped call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
    }

    private fun copyToIncomingDir(uri: Uri) {
        try {
            val dir = File(cacheDir, "incoming")
            dir.mkdirs()
            // The file keeps its display name. If that name already exists in the incoming
            // directory, a millisecond timestamp is put in front of it.
            var target = File(dir, displayNameOf(uri))
            if (target.exists()) {
                target = File(dir, "${System.currentTimeMillis()}-${target.name}")
            }
            // A null stream returns here, so nothing is queued and Dart is not notified.
            contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: return
            // The path is queued before the notice is posted, so the takePending call that Dart
            // makes in response will include it.
            synchronized(pendingFiles) { pendingFiles.add(target.absolutePath) }
            mainHandler.post {
                // No arguments are sent; Dart collects the queued paths with takePending.
                channel?.invokeMethod("onFilesReady", null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "copy shared file failed: $uri", e)
        }
    }

    private fun displayNameOf(uri: Uri): String {
        // The name is resolved in up to three steps. First the content provider's DISPLAY_NAME,
        // then the last segment of the uri path, and last a made-up "shared-<millis>.<ext>" name.
        var name: String? = null
        if (uri.scheme == "content") {
            try {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index >= 0) name = cursor.getString(index)
                    }
                }
            } catch (_: Exception) {
            }
        }
        if (name.isNullOrBlank()) {
            name = uri.lastPathSegment?.substringAfterLast('/')
        }
        if (name.isNullOrBlank()) {
            // The made-up name gets .pdf only when the resolver reports application/pdf; any other
            // type, or none, gets .epub.
            val ext = if (contentResolver.getType(uri) == "application/pdf") "pdf" else "epub"
            name = "shared-${System.currentTimeMillis()}.$ext"
        }
        // Anything up to the last slash or backslash is removed, so the name cannot point outside
        // the target directory. For example, "a/b\c.pdf" becomes "c.pdf".
        return name!!.substringAfterLast('/').substringAfterLast('\\')
    }

    private fun getFileContentUri(file: File): Uri {
        // The authority is the package name plus ".fileprovider". FileProvider throws for files
        // outside its configured paths, and callers turn that into false through their catch
        // blocks.
        return FileProvider.getUriForFile(applicationContext, "$packageName.fileprovider", file)
    }

    /**
     * 将 PNG 保存到系统相册（Pictures/ShuDongDong）。
     * Android 10+ 用 MediaStore；低版本回退 Images.Media.insertImage。
     */
    private fun saveImageToGallery(filePath: String): Boolean {
        return try {
            val src = File(filePath)
            if (!src.exists()) return false
            val displayName = "shudongdong_${System.currentTimeMillis()}.png"
            // Before Android 10 the legacy insertImage call is used, and success means it returned
            // a non-null uri string.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                return MediaStore.Images.Media.insertImage(
                    contentResolver,
                    src.absolutePath,
                    displayName,
                    "书咚咚书摘",
                ) != null
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ShuDongDong")
                // IS_PENDING set to 1 keeps the entry hidden from other apps until it is set back
                // to 0 after the bytes are written.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            contentResolver.openOutputStream(uri)?.use { out ->
                FileInputStream(src).use { input -> input.copyTo(out) }
            }
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            contentResolver.update(uri, done, null, null)
            true
        } catch (e: Exception) {
            Log.e(TAG, "saveImageToGallery failed", e)
            false
        }
    }

    /**
     * 直接分享 PNG 到指定应用：给出 targetClass 时指定具体 activity，否则只限定包名。
     */
    private fun shareDirect(filePath: String, targetPackage: String, targetClass: String?): Boolean {
        return try {
            val file = File(filePath)
            if (!file.exists()) return false
            val contentUri = getFileContentUri(file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, contentUri)
                // The read grant on the content uri lets the receiving app open the file without
                // storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (targetClass != null) {
                    component = ComponentName(targetPackage, targetClass)
                } else {
                    setPackage(targetPackage)
                }
            }
            // If the target package or activity is not installed, startActivity throws, and the
            // catch reports false.
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "shareDirect failed to $targetPackage: ${e.message}")
            false
        }
    }

    private fun shareToMomentsDirect(filePath: String, description: String): Boolean {
        return try {
            val file = File(filePath)
            if (!file.exists()) return false
            val contentUri = getFileContentUri(file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
                // The description goes in an extra named Kdescription, next to the image stream.
                putExtra("Kdescription", description)
                putExtra(Intent.EXTRA_STREAM, contentUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "shareToMomentsDirect failed: ${e.message}")
            false
        }
    }
}

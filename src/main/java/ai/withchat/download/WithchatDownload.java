/*
 * Intercepts downloads started in the system WebView and saves them under Download/WITHCHAT, then
 * posts a notification that opens the file when tapped. pluginInitialize installs a download
 * listener and a JavaScript bridge on the WebView, and the listener chooses a path by URL scheme.
 * http(s) URLs go to DownloadManager, either directly or after a one-byte header probe on a worker
 * thread. blob: URLs are read by injected page script and come back as base64 through Bridge into
 * saveAndNotify, while data: URLs are decoded in place and go to saveAndNotify too. The "share"
 * action separately writes a base64 payload to the cache directory and opens a chooser.
 */
package ai.withchat.download;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 웹뷰 다운로드 훅.
 *
 * 시스템 웹뷰의 다운로드 요청(http(s), blob:, data:)을 받아 Download/WITHCHAT 아래에
 * 저장하고 완료 알림을 띄운다. "share" 액션으로 공유 시트도 연다.
 */
public class WithchatDownload extends CordovaPlugin {

    private static final String TAG = "WithchatDownload";
    /**
     * Name under which Bridge is exposed to page scripts; the script built in fetchBlob calls
     * saveBase64 and fail through this same name, so the two must stay equal.
     */
    private static final String JS_BRIDGE = "WithchatDownloadNative";
    /**
     * Used to create the channel, to post completion notifications, and to find this plugin's
     * active notifications when choosing the next id.
     */
    private static final String CHANNEL_ID = "withchat_downloads";

    /**
     * Set only when the host view is an android WebView; otherwise it stays null and no listener
     * exists, so fetchBlob, reached only through that listener, always sees it set.
     */
    private WebView wv;

    @Override
    protected void pluginInitialize() {
        // A null webView or a view from another engine fails the instanceof check, so the plugin
        // then handles no downloads at all.
        View v = webView != null ? webView.getView() : null;
        if (!(v instanceof WebView)) {
            Log.w(TAG, "SystemWebView 가 아니라 다운로드 훅을 걸 수 없음: " + v);
            return;
        }
        wv = (WebView) v;
        // Page scripts reach Bridge methods marked @JavascriptInterface as
        // window.WithchatDownloadNative; the blob path depends on this.
        wv.addJavascriptInterface(new Bridge(), JS_BRIDGE);
        wv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                try {
                    // The name is settled before dispatch; on the blob path the page script may
                    // still replace it with a recorded download attribute.
                    String name = fileName(url, contentDisposition, mimeType);
                    if (url.startsWith("blob:")) {
                        fetchBlob(url, name, mimeType);
                    } else if (url.startsWith("http://") || url.startsWith("https://")) {
                        // When the header already names the file the request is queued at once;
                        // otherwise the probe runs on the thread pool first.
                        if (hasFileName(contentDisposition)) {
                            enqueue(url, userAgent, name, mimeType);
                        } else {
                            probeAndEnqueue(url, userAgent, name, mimeType);
                        }
                    } else if (url.startsWith("data:")) {
                        saveDataUrl(url, name, mimeType);
                    } else {
                        Log.w(TAG, "지원하지 않는 다운로드 URL: " + url);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "다운로드 처리 실패", e);
                    toast("다운로드에 실패했습니다.");
                }
            }
        });
        // The channel must exist before notifyDone posts to CHANNEL_ID.
        ensureChannel();
        Log.i(TAG, "웹뷰 다운로드 훅 설치");
    }

    // 매 페이지 로드마다 blob 링크 클릭을 기록-href → 원래 download 파일명 맵을
    // 페이지 쪽에 심는다.
    @Override
    public Object onMessage(String id, Object data) {
        // Each finished page load reinjects the hook because a new document starts with a fresh
        // window; the script's own __wcBlobHook flag keeps a repeated injection into the same
        // document from adding a second listener.
        if ("onPageFinished".equals(id) && wv != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // WebView methods must be called on the UI thread, hence the post from
                    // onMessage.
                    wv.evaluateJavascript(NAME_HOOK_JS, null);
                }
            });
        }
        return null;
    }

    /**
     * The click listener is registered in the capture phase, so it records the link before page
     * handlers run; links with no or an empty download attribute add nothing, and fetchBlob later
     * reads the map by the exact blob href.
     */
    private static final String NAME_HOOK_JS =
        "(function(){if(window.__wcBlobHook)return;window.__wcBlobHook=1;"
        + "window.__wcBlobNames={};"
        + "document.addEventListener('click',function(e){try{var t=e.target;var a=t&&t.closest?t.closest('a'):null;if(!a)return;var h=a.href||'';"
        + "if(h.indexOf('blob:')===0){var n=a.getAttribute('download')||'';if(n)window.__wcBlobNames[h]=n;}}catch(x){}},true);})();";

    // ── 일반 http(s) URL: 시스템 다운로드 서비스 위임 ──

    private static final String SUBDIR = "WITHCHAT";

    private void enqueue(String url, String userAgent, String fileName, String mimeType) {
        // Runs on the UI thread when called from the listener and on a pool thread when called
        // after a probe.
        Context ctx = cordova.getContext();
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        if (mimeType != null && !mimeType.isEmpty()) req.setMimeType(mimeType);
        if (userAgent != null && !userAgent.isEmpty()) req.addRequestHeader("User-Agent", userAgent);
        // DownloadManager makes its own request outside the WebView, so the WebView's cookies for
        // this URL are forwarded to keep the page's session.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null && !cookie.isEmpty()) req.addRequestHeader("Cookie", cookie);
        req.setTitle(fileName);
        req.setDescription(SUBDIR);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Every caller passes a name already run through safeName, which has no slash, so the
            // path stays directly inside WITHCHAT.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, SUBDIR + "/" + fileName);
        } else {
            // Below Q the file goes to the app's external files area rather than the shared
            // Downloads folder.
            req.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, SUBDIR + "/" + fileName);
        }
        // The returned download id is not kept, and the toast only marks that the download
        // started, not that it finished.
        dm.enqueue(req);
        toast("다운로드 시작: " + fileName);
    }

    // Content-Disposition 에 파일명이 없으면 서버에 첫 바이트만 요청해
    // 응답의 Content-Disposition/Content-Type 으로 이름과 MIME 을 보정한 뒤 등록한다.
    private void probeAndEnqueue(final String url, final String userAgent, final String fallback, final String mimeType) {
        // Network access on the main thread throws NetworkOnMainThreadException, so the probe runs
        // on Cordova's thread pool.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // These defaults mean any probe failure still queues the download with the guessed
                // name and the listener's MIME type.
                String name = fallback;
                String finalMime = mimeType;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (userAgent != null && !userAgent.isEmpty()) conn.setRequestProperty("User-Agent", userAgent);
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
                    // 본문 전체 대신 첫 바이트만 요청한다.
                    conn.setRequestProperty("Range", "bytes=0-0");
                    // getResponseCode sends the request; both 206 for an honoured range and 200
                    // for an ignored one fall in the accepted 200-299 range, and the body is never
                    // read either way.
                    int code = conn.getResponseCode();
                    String cd = conn.getHeaderField("Content-Disposition");
                    String ct = conn.getHeaderField("Content-Type");
                    if (code >= 200 && code < 300 && hasFileName(cd)) {
                        // For example, a response header "attachment; filename=report.pdf" turns
                        // the name into "report.pdf".
                        name = fileName(url, cd, ct != null ? ct : mimeType);
                    }
                    // The type of a successful probe replaces only a missing or generic MIME
                    // type, and its parameters are dropped. For example, "application/pdf;
                    // charset=binary" becomes "application/pdf".
                    if (code >= 200 && code < 300 && ct != null && !ct.isEmpty()
                            && (finalMime == null || finalMime.isEmpty() || "application/octet-stream".equals(finalMime))) {
                        finalMime = ct.split(";")[0].trim();
                    }
                    Log.i(TAG, "이름 조회: code=" + code + " cd=" + cd + " → " + name);
                } catch (Exception e) {
                    Log.w(TAG, "이름 조회 실패(추정 이름 사용): " + e);
                } finally {
                    // Disconnecting here releases the connection whether the probe succeeded or
                    // threw.
                    if (conn != null) conn.disconnect();
                }
                try {
                    // Runs even when the probe failed, using whatever name and MIME type were
                    // settled above.
                    enqueue(url, userAgent, name, finalMime);
                } catch (Exception e) {
                    Log.e(TAG, "DownloadManager 등록 실패", e);
                    toast("다운로드에 실패했습니다.");
                }
            }
        });
    }

    static boolean hasFileName(String cd) {
        // A case-insensitive substring test, so "filename=", "FileName=" and "filename*=" all
        // count, and a null header counts as no name.
        return cd != null && cd.toLowerCase(Locale.ROOT).contains("filename");
    }

    // ── blob: URL: JS 로 페이지에서 읽어 네이티브에 base64 전달 ──

    private void fetchBlob(String url, String fileName, String mimeType) {
        // 인자는 JSONObject.quote 로 JS 문자열 리터럴로 인용한다.
        final String js = "(function(u,n,m){try{"
            + "try{var k=(window.__wcBlobNames||{})[u];if(k)n=k;}catch(x){}"
            + "fetch(u).then(function(r){return r.blob()})"
            + ".then(function(b){var fr=new FileReader();"
            + "fr.onload=function(){var s=String(fr.result);"
            + JS_BRIDGE + ".saveBase64(n,m||b.type||'',s.substring(s.indexOf(',')+1))};"
            + "fr.onerror=function(){" + JS_BRIDGE + ".fail('read')};fr.readAsDataURL(b)})"
            + ".catch(function(e){" + JS_BRIDGE + ".fail(String(e))})"
            + "}catch(e){" + JS_BRIDGE + ".fail(String(e))}})("
            + JSONObject.quote(url) + "," + JSONObject.quote(fileName) + ","
            + JSONObject.quote(mimeType != null ? mimeType : "") + ")";
        // Only the page can resolve its own blob URL, so the read happens in script; readAsDataURL
        // yields "data:<type>;base64,<payload>" and the substring after the first comma is the
        // payload. The MIME type sent is the listener's, else the blob's own type, else empty, and
        // any failure goes to fail instead.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result callback is null because the script answers later and asynchronously
                // through the bridge.
                wv.evaluateJavascript(js, null);
            }
        });
    }

    // data: URL 은 헤더에 따라 base64 또는 퍼센트 인코딩 본문을 풀어 바로 저장.
    private void saveDataUrl(String url, String fileName, String mimeType) throws IOException {
        // The header is everything between "data:" and the first comma, so
        // "data:image/png;base64,<payload>" gives header "image/png;base64".
        int comma = url.indexOf(',');
        if (comma < 0) throw new IOException("data URL 형식 오류");
        String header = url.substring(5, comma); // 접두사 data: 제거
        String body = url.substring(comma + 1);
        byte[] data;
        if (header.contains(";base64")) {
            data = Base64.decode(body, Base64.DEFAULT);
        } else {
            // A header without ";base64" means a percent-encoded body, so "data:text/plain,a%20b"
            // stores the bytes of "a b".
            data = Uri.decode(body).getBytes("UTF-8");
        }
        // The header's first token is used only when the listener gave no MIME type; "data:,x" has
        // an empty header, leaving the choice to guessMime.
        String mime = (mimeType == null || mimeType.isEmpty()) && !header.isEmpty()
            ? header.split(";")[0] : mimeType;
        saveAndNotify(fileName, mime, data);
    }

    // ── 저장 + 완료 알림 ──

    private void saveAndNotify(String fileName, String mimeType, byte[] data) throws IOException {
        // Guarantees a non-empty MIME type for the MediaStore column, the DownloadManager entry
        // and the view intent.
        if (mimeType == null || mimeType.isEmpty()) mimeType = guessMime(fileName);
        Saved saved = save(fileName, mimeType, data);
        Uri uri = saved.uri;
        String name = saved.name;
        Log.i(TAG, "저장 완료: Download/" + SUBDIR + "/" + name + " (" + data.length + " bytes, " + mimeType + ") uri=" + uri);
        toast("저장됨: Download/" + SUBDIR + "/" + name + " (알림에서 열기)");
        notifyDone(uri, name, mimeType);
    }

    /**
     * Pairs the URI a viewer can open (null when none could be made) with the file name actually
     * stored, which can differ from the one requested.
     */
    private static final class Saved {
        final Uri uri;
        final String name;
        Saved(Uri uri, String name) { this.uri = uri; this.name = name; }
    }

    // ── 저장: 버전별 분기 ──

    private Saved save(String fileName, String mimeType, byte[] data) throws IOException {
        Context ctx = cordova.getContext();
        // From Q on, files go through MediaStore, which needs no storage permission for this app's
        // own Downloads entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = ctx.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + SUBDIR);
            // IS_PENDING=1 keeps the row hidden from other apps until the bytes are fully written.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new IOException("MediaStore insert 실패");
            try (OutputStream os = cr.openOutputStream(uri)) {
                // This throw is inside the try, so it also reaches the catch and the empty row is
                // deleted.
                if (os == null) throw new IOException("MediaStore 스트림 열기 실패");
                os.write(data);
            } catch (IOException e) {
                // A failed write removes the hidden row instead of leaving it pending.
                cr.delete(uri, null, null);
                throw e;
            }
            // Clearing the values makes the update change only IS_PENDING, which publishes the
            // finished file.
            cv.clear();
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(uri, cv, null, null);
            // MediaStore may rename a duplicate on insert, so the stored name is read back instead
            // of trusting fileName.
            return new Saved(uri, displayName(uri, fileName));
        }
        // API 28 이하: 앱 전용 Downloads 아래에 저장 후 DownloadManager 목록에 등록.
        File dir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), SUBDIR);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("폴더 생성 실패: " + dir);
        // Here nothing renames duplicates, so unique picks a free name before writing.
        File target = unique(dir, fileName);
        try (FileOutputStream os = new FileOutputStream(target)) {
            os.write(data);
        }
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // The file is already on disk, so a failure to list it in the system downloads view is
            // only logged; the last argument also asks the system to show its own notification.
            dm.addCompletedDownload(target.getName(), SUBDIR, true, mimeType, target.getAbsolutePath(), target.length(), true);
        } catch (Exception e) {
            Log.w(TAG, "addCompletedDownload 실패(무시): " + e);
        }
        try {
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileOpener2.provider", target);
            return new Saved(uri, target.getName());
        } catch (Exception e) {
            Log.w(TAG, "FileProvider URI 생성 실패(알림 열기 불가): " + e);
            return new Saved(null, target.getName());
        }
    }

    // ── 완료 알림: 탭하면 기본 앱으로 파일 열기 ──

    private int notifySeq = 7100;

    private void notifyDone(Uri uri, String name, String mimeType) {
        Context ctx = cordova.getContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The same number is both the notification id and the PendingIntent request code. Each
        // download therefore gets its own intent, and FLAG_UPDATE_CURRENT cannot overwrite the tap
        // action of an earlier notification. Ids start at 7101, above those of this channel's
        // notifications still shown, such as ones from before a restart.
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            // The counter restarts at 7100 with the process, so it is raised to the largest active
            // id first; with 7101 and 7102 still shown, the next id is 7103.
            if (CHANNEL_ID.equals(s.getNotification().getChannelId())) notifySeq = Math.max(notifySeq, s.getId());
        }
        int id = ++notifySeq;
        Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("다운로드 완료")
            .setContentText(name)
            .setSubText("Download/" + SUBDIR)
            .setAutoCancel(true);
        if (uri != null) {
            // The read grant lets the chosen viewer open the content URI, and NEW_TASK is needed
            // because the activity starts from a notification outside any task.
            Intent open = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType != null && !mimeType.isEmpty() ? mimeType : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE satisfies the requirement, from API 31 targets on, that every
            // PendingIntent state its mutability.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.setContentIntent(pi);
        }
        try {
            nm.notify(id, b.build());
        } catch (SecurityException e) {
            Log.w(TAG, "알림 권한 없음: " + e);
        }
    }

    private void ensureChannel() {
        NotificationManager nm = (NotificationManager) cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created only when absent, which leaves any user changes to an existing
        // one alone.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "다운로드", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("파일 다운로드 완료 알림");
            nm.createNotificationChannel(ch);
        }
    }

    // ── 공유 시트: 캐시 디렉토리 파일 + FileProvider URI → Intent.ACTION_SEND ──

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext cb) {
        // Returning false for other actions lets Cordova report an unknown action; the arguments
        // are name, MIME type and base64 body in that order.
        if (!"share".equals(action)) return false;
        // safeName removes separators, so the target file always lands directly inside the share
        // folder.
        final String name = safeName(args.optString(0, "file"));
        final String mimeArg = args.optString(1, "");
        final String b64 = args.optString(2, "");
        // Decoding and disk writes run off the Cordova thread, and execute returns true at once
        // with the result delivered later through cb.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = Base64.decode(b64, Base64.DEFAULT);
                    Context ctx = cordova.getContext();
                    // 공유 대상 앱이 content:// URI 로 읽을 파일을 캐시 디렉토리에 둔다.
                    File dir = new File(ctx.getCacheDir(), "withchat_share");
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("공유 폴더 생성 실패: " + dir);
                    // 이전 공유 잔여물 정리(10분 경과).
                    File[] old = dir.listFiles();
                    if (old != null) {
                        // 600000 ms is ten minutes; only older leftovers go, so files from recent
                        // shares still being read by a target app survive.
                        long cutoff = System.currentTimeMillis() - 600000;
                        for (File f : old) if (f.lastModified() < cutoff) f.delete();
                    }
                    File target = new File(dir, name);
                    // A leftover with the same name is truncated and overwritten.
                    try (FileOutputStream os = new FileOutputStream(target)) {
                        os.write(data);
                    }
                    String mime = mimeArg != null && !mimeArg.isEmpty() ? mimeArg : guessMime(name);
                    Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileOpener2.provider", target);
                    Intent send = new Intent(Intent.ACTION_SEND)
                        .setType(mime)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_SUBJECT, name)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    final Intent chooser = Intent.createChooser(send, name);
                    // The grant is set on the chooser as well so it reaches the app the user
                    // picks.
                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cordova.getActivity().startActivity(chooser);
                        }
                    });
                    Log.i(TAG, "공유 시트: " + name + " (" + data.length + " bytes, " + mime + ")");
                    // Success is reported once the chooser is posted, not when the user picks a
                    // target or finishes sharing.
                    cb.success();
                } catch (Exception e) {
                    Log.e(TAG, "공유 실패", e);
                    // String.valueOf turns a null exception message into the text "null" rather
                    // than passing null to the callback.
                    cb.error(String.valueOf(e.getMessage()));
                }
            }
        });
        return true;
    }

    // ── 파일명 결정 ──

    // Content-Disposition 의 filename* (RFC 5987) → filename → URLUtil.guessFileName →
    // "download" 순으로 폴백하고, 경로 구분자/제어문자를 제거한다.
    static String fileName(String url, String cd, String mimeType) {
        String name = null;
        if (cd != null) {
            // Only the UTF-8 form of filename* matches, and its percent escapes are decoded, so
            // filename*=UTF-8''a%20b.txt yields "a b.txt"; another charset skips this pattern.
            Matcher m = Pattern.compile("filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)").matcher(cd);
            if (m.find()) {
                name = Uri.decode(m.group(1).trim());
            } else {
                // Surrounding quotes are optional and the value stops at a quote or semicolon, so
                // filename="a b.pdf"; size=3 yields "a b.pdf".
                m = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?").matcher(cd);
                // =?UTF-8?B?...?= 형태의 MIME 인코딩 이름은 풀지 않고 추정 이름으로 대체한다.
                if (m.find() && !m.group(1).trim().startsWith("=?")) name = m.group(1).trim();
            }
        }
        // Covers a missing header, an unmatched one and a skipped MIME-encoded name, using the URL
        // and MIME type.
        if (name == null || name.isEmpty()) name = URLUtil.guessFileName(url, cd, mimeType);
        return safeName(name);
    }

    static String safeName(String name) {
        if (name == null) name = "";
        // Backslash, slash, colon, * ? " < > | and control characters each become "_", so
        // "a/b:c.txt" becomes "a_b_c.txt"; trimming happens after the replacement.
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // Null, empty and all-blank names all end up as "download".
        return name.isEmpty() ? "download" : name;
    }

    private static String guessMime(String fileName) {
        // Requiring dot > 0 means a name like ".profile" has no extension and falls to
        // application/octet-stream.
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            String ext = fileName.substring(dot + 1).toLowerCase();
            String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (m != null) return m;
        }
        return "application/octet-stream";
    }

    /**
     * "report.pdf" becomes "report (1).pdf", then "report (2).pdf" and so on up to 999, after
     * which a millisecond timestamp is appended; a name without a dot, or one starting with it,
     * keeps the whole name as base.
     */
    private static File unique(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists()) return f;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 1000; i++) {
            File c = new File(dir, base + " (" + i + ")" + ext);
            if (!c.exists()) return c;
        }
        return new File(dir, base + "-" + System.currentTimeMillis() + ext);
    }

    // MediaStore 로 삽입한 URI 의 실제 표시 이름(중복 시 바뀐 이름)을 조회.
    private String displayName(Uri uri, String fallback) {
        // The pre-Q path already knows its final name, so only MediaStore rows are queried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return fallback;
        try (Cursor c = cordova.getContext().getContentResolver()
                .query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null && !n.isEmpty()) return n;
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    private void toast(final String msg) {
        // Posting to the UI thread lets the thread pool and the bridge thread call this directly.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(cordova.getContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // 페이지 JS 에서 base64 본문을 받는 브리지.
    private class Bridge {
        /**
         * WebView calls these methods on its own background thread, not the UI thread, so the
         * MediaStore or file write in saveAndNotify runs there.
         */
        @JavascriptInterface
        public void saveBase64(String name, String mimeType, String base64) {
            try {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                // The name comes from page script, possibly from a link's download attribute, so
                // it is sanitized again before use.
                saveAndNotify(safeName(name), mimeType, data);
            } catch (Exception e) {
                Log.e(TAG, "blob 저장 실패", e);
                toast("다운로드에 실패했습니다.");
            }
        }

        @JavascriptInterface
        public void fail(String reason) {
            // Called by the injected script with "read" when the FileReader fails or with the text
            // of a fetch or script error.
            Log.w(TAG, "페이지 blob 읽기 실패: " + reason);
            toast("다운로드에 실패했습니다.");
        }
    }
}

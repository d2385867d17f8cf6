/*
 * Extends a Capacitor bridge activity so that the web session's cookies are saved to disk, the
 * Back button walks WebView history, and files the WebView downloads go to the system
 * DownloadManager. Cookies are flushed on pause and on stop. onStart installs the download
 * listener and the back callback once the bridge's WebView exists.
 */
package app.gavs.twa;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onPause() {
        super.onPause();
        // Flushing writes in-memory cookies to persistent storage, so the login session survives
        // if the process is killed while in the background.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();
    }

    // Кнопка «Назад»: идём назад по истории WebView, если можно, иначе сворачиваем приложение
    @Override
    public void onStart() {
        super.onStart();

        // This runs after super.onStart, so the bridge's WebView should exist. If the WebView is
        // still null, no download listener is set.
        принимаемЗагрузки(); // Включаем перехват file-загрузок

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A null bridge or WebView is treated like an empty history, so Back moves the
                // task to the back.
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    moveTaskToBack(true); // свернуть, а не уничтожить
                }
            }
        });
    }

    /**
     * Перехват файлов в WebView и сохранение через системный Download Manager.
     */
    private void принимаемЗагрузки() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;

        // The request reuses the WebView's cookies and user agent for that URL, so the server sees
        // the same session. The file name is guessed from the URL, Content-Disposition and MIME
        // type.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                DownloadManager.Request запрос = new DownloadManager.Request(Uri.parse(url));
                String имяФайла = URLUtil.guessFileName(url, contentDisposition, mimeType);

                // Добавляем Cookie/UA, чтобы сервер пропустил
                запрос.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                запрос.addRequestHeader("User-Agent", userAgent);

                запрос.setMimeType(mimeType);
                запрос.setTitle(имяФайла);
                запрос.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                запрос.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, имяФайла);

                DownloadManager менеджер = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // If the download service is unavailable, nothing is queued and no toast is shown.
                if (менеджер != null) {
                    менеджер.enqueue(запрос);
                    Toast.makeText(this, "Сохраняем в загрузки", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any failure while building or enqueuing the request only shows this toast, and
                // the download is dropped.
                Toast.makeText(this, "Не получилось сохранить", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

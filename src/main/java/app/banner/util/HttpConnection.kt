package app.banner.util

import android.graphics.Bitmap
import app.banner.HttpClient
import java.net.HttpURLConnection

/**
 * HttpUrlConnection 扩展函数，获取到请求结果后自动调用 disconnect 方法关闭连接
 *
 * @return 请求结果的 [Bitmap] 对象 or null
 */
internal fun HttpURLConnection.readBitmap(): Bitmap? {
    try {
        // Only status 200 reads the body. Any other code, even another 2xx, gives null.
        return if (responseCode == HttpURLConnection.HTTP_OK) HttpClient.decodeBitmap(inputStream) else null
    } finally {
        disconnect()
    }
}

/**
 * HttpUrlConnection 扩展函数，获取到请求结果后自动调用 disconnect 方法关闭连接
 *
 * @return 请求结果的字符串 or null
 */
internal fun HttpURLConnection.readString(): String? {
    try {
        return if (responseCode == HttpURLConnection.HTTP_OK) HttpClient.readStream(inputStream) else null
    } finally {
        disconnect()
    }
}

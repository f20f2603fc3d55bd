/*
 * Converts between text, epoch milliseconds and java.time dates and times, using DateTimeFormatter
 * patterns from the constants below. Overloads without a pattern delegate with a default constant,
 * and the numeric overloads build the value first and then format it. Each parse or format helper
 * catches its exceptions, prints them and returns null. The pattern-less "now" helpers turn that
 * null into an empty string. Epoch conversions use the system zone, except timestamp2Str, which
 * uses a fixed UTC+8 offset.
 */
package cn.cb.baselibrary.utils

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

object DateTimeUtils {

    // 默认年月日时分秒毫秒格式
    const val FORMAT_FULL = "yyyy-MM-dd HH:mm:ss.SSS"
    // 默认年月日时分秒毫秒格式(中文)
    const val FORMAT_FULL_CN = "yyyy年MM月dd日  HH时mm分ss秒SSS毫秒"

    // 紧凑年月日时分秒格式，一般用于文件名
    const val FORMAT_FULL_MINI = "yyyyMMddHHmmss"

    /**
     * Compact form with milliseconds: 2021-04-27 01:01:01.005 becomes "20210427010101005".
     */
    const val FORMAT_FULL_SN = "yyyyMMddHHmmssSSS"

    //	默认的紧凑月日时分秒格式
    const val FORMAT_MDHMS_MINI = "MMddHHmmss"

    // 默认年月日时分秒格式
    const val FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss"
    // 默认年月日时分秒格式(中文)
    const val FORMAT_YMDHMS_CN = "yyyy年MM月dd日  HH时mm分ss秒"

    // 默认年月日时分格式
    const val FORMAT_YMDHM = "yyyy-MM-dd HH:mm"
    // 默认年月日时分格式(中文)
    const val FORMAT_YMDHM_CN = "yyyy年MM月dd日 HH时mm分"

    // 默认年月日时格式
    const val FORMAT_YMDH = "yyyy-MM-dd HH"
    // 默认年月日时格式(中文)
    const val FORMAT_YMDH_CN = "yyyy年MM月dd日 HH时"

    // 默认HH:mm:ss.SSS格式
    const val FORMAT_HMSS = "HH:mm:ss.SSS"

    // 默认HH:mm:ss格式
    const val FORMAT_HMS = "HH:mm:ss"

    // 默认HH:mm格式
    const val FORMAT_HM = "HH:mm"

    // 默认HH格式
    const val FORMAT_H = "HH"

    // 默认年月日格式
    const val FORMAT_YMD = "yyyy-MM-dd"

    // 默认年月日格式(中文)
    const val FORMAT_YMD_CN = "yyyy年MM月dd日"

    @JvmStatic
    fun str2DateTime(text: String): LocalDateTime? {
        return str2DateTime(text, FORMAT_YMDHMS)
    }

    @JvmStatic
    fun str2DateTime(text: String, format: String): LocalDateTime? {
        var localDateTime: LocalDateTime? = null
        try {
            // LocalDateTime.from needs both date and time fields. A date-only pattern such as
            // FORMAT_YMD parses the text, but from() then throws and null is returned; a bad
            // pattern or non-matching text also gives null.
            localDateTime = LocalDateTime.from(DateTimeFormatter.ofPattern(format).parse(text))
        } catch (e: Exception) {
            System.err.println("### 格式必须 $FORMAT_FULL / $FORMAT_YMDHMS / $FORMAT_YMDHM / $FORMAT_YMDH")
            e.printStackTrace()
        }
        return localDateTime
    }

    @JvmStatic
    fun timestamp2DateTime(timestamp: Long): LocalDateTime {
        // Reads the milliseconds in the device's default zone: 0 becomes 1970-01-01T00:00 under
        // UTC and 1970-01-01T08:00 under a UTC+8 zone.
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDateTime()
    }

    @JvmStatic
    fun long2Date(timestamp: Long): LocalDate {
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate()
    }

    @JvmStatic
    fun str2Date(text: String): LocalDate? {
        return str2Date(text, FORMAT_YMD)
    }

    @JvmStatic
    fun str2Date(text: String, format: String): LocalDate? {
        var localDate: LocalDate? = null
        try {
            // LocalDate.from needs only year, month and day, so a pattern that also holds time
            // fields still yields the date.
            localDate = LocalDate.from(DateTimeFormatter.ofPattern(format).parse(text))
        } catch (e: Exception) {
            System.err.println("### 格式必须 $FORMAT_YMD")
            e.printStackTrace()
        }
        return localDate
    }

    @JvmStatic
    fun str2Time(text: String, format: String): LocalTime? {
        var localTime: LocalTime? = null
        try {
            localTime = LocalTime.from(DateTimeFormatter.ofPattern(format).parse(text))
        } catch (e: Exception) {
            System.err.println("### 格式必须 $FORMAT_H / $FORMAT_HM / $FORMAT_HMS / $FORMAT_HMSS")
            e.printStackTrace()
        }
        return localTime
    }

    @JvmStatic
    fun dateTime2Str(dateTime: LocalDateTime): String? {
        return dateTime2Str(dateTime, FORMAT_YMDHMS)
    }

    @JvmStatic
    fun timestamp2Str(timestamp: Long): String? {
        // The offset is fixed at UTC+8 whatever the device zone, so timestamp2Str(0) always gives
        // "1970-01-01 08:00:00".
        return dateTime2Str(
            Instant.ofEpochMilli(timestamp).atZone(ZoneOffset.ofHours(8)).toLocalDateTime(),
            FORMAT_YMDHMS
        )
    }

    @JvmStatic
    fun timestamp2Str(timestamp: Long, format: String): String? {
        return dateTime2Str(
            Instant.ofEpochMilli(timestamp).atZone(ZoneOffset.ofHours(8)).toLocalDateTime(),
            format
        )
    }

    @JvmStatic
    fun dateTime2Str(dateTime: LocalDateTime, format: String): String? {
        var datetime: String? = null
        try {
            // A malformed pattern, or one asking for a field LocalDateTime lacks (such as a zone),
            // makes this return null.
            datetime = DateTimeFormatter.ofPattern(format).format(dateTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return datetime
    }

    fun dateTime2Str(
        year: Int,
        month: Int,
        dayOfMonth: Int,
        hour: Int,
        minute: Int,
        seconds: Int
    ): String? {
        // LocalDateTime.of runs before the guarded format call, so an out-of-range value such as
        // month 13 throws DateTimeException to the caller instead of giving null.
        return dateTime2Str(
            LocalDateTime.of(
                year,
                month,
                dayOfMonth,
                hour,
                minute,
                seconds
            ), FORMAT_YMDHMS
        )
    }

    fun dateTime2Str(
        year: Int,
        month: Int,
        dayOfMonth: Int,
        hour: Int,
        minute: Int
    ): String? {
        return dateTime2Str(
            LocalDateTime.of(
                year,
                month,
                dayOfMonth,
                hour,
                minute
            ), FORMAT_YMDHM
        )
    }

    @JvmStatic
    fun date2Str(year: Int, month: Int, dayOfMonth: Int): String? {
        return date2Str(year, month, dayOfMonth, FORMAT_YMD)
    }

    @JvmStatic
    fun date2Str(year: Int, month: Int, dayOfMonth: Int, format: String): String? {
        // For the same reason, LocalDate.of(2021, 2, 30) throws rather than returning null.
        return date2Str(LocalDate.of(year, month, dayOfMonth), format)
    }

    @JvmStatic
    fun date2Str(date: LocalDate): String? {
        return date2Str(date, FORMAT_YMD)
    }

    @JvmStatic
    fun date2Str(date: LocalDate, format: String): String? {
        var datetime: String? = null
        try {
            // LocalDate has no time fields, so a pattern such as FORMAT_YMDHMS fails inside the
            // try and null is returned.
            datetime = DateTimeFormatter.ofPattern(format).format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return datetime
    }

    @JvmStatic
    fun time2Str(time: LocalTime): String? {
        return time2Str(time, FORMAT_HMS)
    }

    @JvmStatic
    fun time2Str(time: LocalTime, format: String): String? {
        var datetime: String? = null
        try {
            // A LocalTime cannot supply date fields, so FORMAT_YMD here gives null.
            datetime = DateTimeFormatter.ofPattern(format).format(time)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return datetime
    }

    @JvmStatic
    fun time2Str(hour: Int, minute: Int, seconds: Int): String? {
        // LocalTime.of rejects hour 24 or minute 60 with an exception that is not caught here.
        return time2Str(LocalTime.of(hour, minute, seconds), FORMAT_HMS)
    }

    @JvmStatic
    fun time2Str(hour: Int, minute: Int): String? {
        return time2Str(LocalTime.of(hour, minute), FORMAT_HM)
    }

    fun long2Str(timestamp: Long, format: String): String? {
        // Goes through timestamp2DateTime, so the system zone applies, not timestamp2Str's fixed
        // offset.
        return dateTime2Str(timestamp2DateTime(timestamp), format)
    }

    @JvmStatic
    fun getDateNow(): String {
        // A null from a failed format becomes an empty string, so this overload never returns
        // null.
        return date2Str(LocalDate.now()) ?: ""
    }

    /**
     * eg: now：2020-06-08
     */
    @JvmStatic
    fun getDateNow(format: String): String? {
        return date2Str(LocalDate.now(), format)
    }

    @JvmStatic
    fun getTimeNow(): String {
        return time2Str(LocalTime.now()) ?: ""
    }

    /**
     * eg: now：09:20:31
     */
    @JvmStatic
    fun getTimeNow(format: String): String? {
        return time2Str(LocalTime.now(), format)
    }

    @JvmStatic
    fun getDateTimeNow(): String {
        return dateTime2Str(LocalDateTime.now()) ?: ""
    }

    fun getDateTimeMiniNow(): String {
        // For example, 2020-06-08 09:20:31 gives "20200608092031".
        return dateTime2Str(LocalDateTime.now(), FORMAT_FULL_MINI) ?: ""
    }

    /**
     * eg: now：2020-06-08 09:20:31
     */
    @JvmStatic
    fun getDateTimeNow(format: String): String? {
        return dateTime2Str(LocalDateTime.now(), format)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // str2DateTime
        var ldt = str2DateTime("2021-04-27 01:01:01")
        println(ldt)
        // str2DateTime 自定义格式
        ldt = str2DateTime("2021年04-27 01:01:01", "yyyy年MM-dd HH:mm:ss")
        println(ldt)

        // str2Date
        var ld = str2Date("2021年04月27日", "yyyy年MM月dd日")
        println(ld)

        // str2Time
        var lt = str2Time("10点", "HH点")
        println(lt)

        // date2Str
        var date = date2Str(2021, 4, 27)
        println(date)
        date = date2Str(2021, 4, 27, "yyyy年MM月dd日")
        println(date)
        val ld2 = LocalDate.now()
        date = date2Str(ld2, "yyyy年MM月dd日")
        println(date)
        val ldt2 = LocalDateTime.now()
        date = dateTime2Str(ldt2)
        println(date)
        val lt2: LocalTime = LocalTime.now()
        date = time2Str(lt2)
        println(date)

        date = getDateTimeNow()
        println(date)
        date = getDateNow()
        println(date)
        date = getTimeNow()
        println(date)

        date = timestamp2Str(Date().time)
        println(date)
    }
}

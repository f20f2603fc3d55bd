package cn.cb.baselibrary.utils

object ShellUtils {

    /**
     * 执行shell命令，等待结束
     * @param command 命令
     * @param isRoot 是否用 su 执行
     */
    fun execCmd(command: String, isRoot: Boolean): CommandResult {
        val process = ProcessBuilder(if (isRoot) "su" else "sh").redirectErrorStream(true).start()
        process.outputStream.bufferedWriter().use {
            it.write(command)
            it.newLine()
            it.write("exit")
            it.newLine()
        }
        // 读完输出，进程才不会因输出缓冲写满而卡住
        process.inputStream.bufferedReader().use { it.readText() }
        return CommandResult(process.waitFor())
    }

    /**
     * @param result 退出码，0 为成功
     */
    class CommandResult(val result: Int)
}

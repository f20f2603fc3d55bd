/*
 * Wraps a DemoOpenHelper and a class-name log tag, but declares no operations.
 */
package cn.cb.baselibrary.db

class DemoSql(private val demoOpenHelper: DemoDbManager.DemoOpenHelper) {

    private val TAG = this.javaClass.simpleName

}

/*
 * Single-method callback that receives a request outcome as an OkResponse, which can serialize
 * itself to JSON with fastjson.
 */
package cn.cb.baselibrary.net.ktokhttp3

import com.alibaba.fastjson.JSON

interface IOkCallback {
     data class OkResponse(
             val isSuccessful: Boolean,
             val type:Int,
             val response:Any?
     ){
         fun string():String = JSON.toJSONString(this)
     }

     fun onCallback(response: OkResponse)
}

package cn.cb.baselibrary.utils

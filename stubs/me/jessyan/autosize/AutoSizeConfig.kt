// Stand-in for me.jessyan.autosize.AutoSizeConfig (the AutoSize screen adaptation library): it only
// keeps the design size and the fragment switch the app gives; no screen is rescaled.
package me.jessyan.autosize

class AutoSizeConfig private constructor() {

    private var designWidth = 0

    private var designHeight = 0

    var isCustomFragment = false

    fun setDesignWidthInDp(designWidthInDp: Int) = apply { designWidth = designWidthInDp }

    fun setDesignHeightInDp(designHeightInDp: Int) = apply { designHeight = designHeightInDp }

    companion object {

        private val config = AutoSizeConfig()

        @JvmStatic
        fun getInstance() = config
    }
}

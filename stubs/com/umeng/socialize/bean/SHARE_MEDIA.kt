// Stand-in for Umeng's SHARE_MEDIA: the platforms the app shares to and signs in with.
package com.umeng.socialize.bean

enum class SHARE_MEDIA { QQ, SINA, WEIXIN, WEIXIN_CIRCLE }

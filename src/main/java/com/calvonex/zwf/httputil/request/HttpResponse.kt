package com.calvonex.zwf.httputil.request

/** Server reply: status "1" means success, msg explains a failure, data is the payload. */
class HttpResponse<T>(var status: String? = null, var msg: String? = null, var data: T? = null)

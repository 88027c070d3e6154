// Stand-in for protobuf's byte string, as the code names it: an immutable run of bytes.
package com.google.protobuf

class l_2(val bytes: ByteArray)

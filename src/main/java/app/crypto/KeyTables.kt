/*
 * Holds fixed salt, key, character and 256-entry byte arrays inside a companion object named
 * accessor, so callers read them through getters without creating a KeyTables instance.
 */
package app.crypto

class KeyTables {

    companion object accessor{

        // placeholder salt
        private val saltBytes: Array<Int> = Array(48) { 0 }

        // placeholder key
        private val keyBytes: Array<Int> = Array(16) { 0 }

        private val keyChars = "placeholder".toCharArray()

        // placeholder table
        private val byteTable: Array<Int> = Array(256) { 0 }

        /**
         * Each getter returns the stored array itself rather than a copy, so anything a caller
         * writes into it is seen by every later caller.
         */
        fun getKeyBytes():Array<Int> { return keyBytes }
        fun getKeyChars():CharArray { return keyChars}
        fun getByteTable():Array<Int> { return byteTable }
        fun getSaltBytes():Array<Int> {return saltBytes}
    }
}

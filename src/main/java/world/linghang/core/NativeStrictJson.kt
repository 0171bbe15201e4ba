/*
 * Parses JSON text into org.json values under stricter rules than the library's own parser, and
 * turns every failure into a Rejected exception. objectValue checks the UTF-8 size, runs one
 * Parser over the whole string, then requires that only whitespace follows and that the top-level
 * value is an object. Parser is a recursive descent reader that moves a single offset through the
 * input; value dispatches on the next character, and objects and arrays call back into value for
 * their members.
 */
package world.linghang.core

import org.json.JSONArray
import org.json.JSONObject
import world.linghang.core.NativeSignedConnectionProfile.Rejected
import java.math.BigDecimal

internal object NativeStrictJson {
  fun objectValue(text: String, bytes: Int = 32 * 1024 * 1024): JSONObject {
    try {
      // Size is counted in UTF-8 bytes, not characters: 1,000 copies of "é" count as 2,000 against
      // the default 32 MiB.
      if (text.toByteArray(Charsets.UTF_8).size > bytes) throw Rejected()
      val parser = Parser(text)
      val value = parser.value(0)
      parser.finish()
      // A valid top-level array or scalar, such as [1], parses but is still rejected here.
      return value as? JSONObject ?: throw Rejected()
    } catch (error: Rejected) {
      throw error
    } catch (e: Exception) {
      // Any other exception from parsing or from building the org.json values becomes Rejected, so
      // callers see one failure type.
      throw Rejected()
    }
  }

  class Parser(private val input: String) {
    private var offset = 0
    private var nodes = 0

    // Nesting depth and total node count are capped to bound parser work.
    fun value(depth: Int): Any {
      // depth counts enclosing objects and arrays, so the 34th nested bracket is read by value(33)
      // and rejected; object keys are not counted as nodes.
      if (depth > 32 || ++nodes > 1_000_000) throw Rejected()
      skipWhitespace()
      if (offset >= input.length) throw Rejected()
      // Any other character goes to numberValue, which rejects it unless it is a minus sign or
      // digit; this is how "[1,]" fails.
      return when (val char = input[offset]) {
        '{' -> objectValue(depth + 1)
        '[' -> arrayValue(depth + 1)
        '"' -> stringValue()
        't' -> literal("true", true)
        'f' -> literal("false", false)
        'n' -> literal("null", JSONObject.NULL)
        else -> numberValue(char)
      }
    }

    fun finish() {
      skipWhitespace()
      // Only whitespace may follow the top-level value, so "{} x" is rejected.
      if (offset != input.length) throw Rejected()
    }

    private fun objectValue(depth: Int): JSONObject {
      expect('{')
      val result = JSONObject()
      val fields = mutableSetOf<String>()
      skipWhitespace()
      if (offset < input.length && input[offset] == '}') {
        offset += 1
        return result
      }
      while (true) {
        skipWhitespace()
        // A key must start with a quote, so a trailing comma as in {"a":1,} is rejected when the
        // loop meets '}'.
        val key = if (offset < input.length && input[offset] == '"') stringValue() else throw Rejected()
        // Duplicate keys are rejected.
        if (!fields.add(key)) throw Rejected()
        expect(':')
        result.put(key, value(depth))
        skipWhitespace()
        if (offset >= input.length) throw Rejected()
        val next = input[offset]
        offset += 1
        if (next == '}') return result
        if (next != ',') throw Rejected()
      }
    }

    private fun arrayValue(depth: Int): JSONArray {
      expect('[')
      val result = JSONArray()
      skipWhitespace()
      if (offset < input.length && input[offset] == ']') {
        offset += 1
        return result
      }
      while (true) {
        result.put(value(depth))
        skipWhitespace()
        if (offset >= input.length) throw Rejected()
        val next = input[offset]
        offset += 1
        if (next == ']') return result
        if (next != ',') throw Rejected()
      }
    }

    private fun numberValue(first: Char): Number {
      val start = offset
      if (first == '-') offset += 1
      if (offset >= input.length) throw Rejected()
      // A leading zero consumes only that digit, so "01" leaves '1' behind and the caller rejects
      // it for lacking a separator.
      when (input[offset]) {
        '0' -> offset += 1
        in '1'..'9' -> while (offset < input.length && input[offset] in '0'..'9') offset += 1
        else -> throw Rejected()
      }
      if (offset < input.length && input[offset] == '.') {
        offset += 1
        val digits = offset
        while (offset < input.length && input[offset] in '0'..'9') offset += 1
        if (digits == offset) throw Rejected()
      }
      if (offset < input.length && input[offset] in "eE") {
        offset += 1
        if (offset < input.length && input[offset] in "+-") offset += 1
        val digits = offset
        while (offset < input.length && input[offset] in '0'..'9') offset += 1
        if (digits == offset) throw Rejected()
      }
      // For example "2147483648" overflows Int and becomes a Long, while "1.5" or "1e3" fail both
      // integer parses and become BigDecimal.
      val raw = input.substring(start, offset)
      // Narrowest type that holds the value: Int, then Long, else BigDecimal.
      return raw.toIntOrNull()
        ?: raw.toLongOrNull()
        ?: BigDecimal(raw)
    }

    private fun stringValue(): String {
      expect('"')
      val builder = StringBuilder()
      while (offset < input.length) {
        val char = input[offset++]
        when {
          char == '"' -> return builder.toString()
          char == '\\' -> {
            if (offset >= input.length) throw Rejected()
            builder.append(
              when (val escaped = input[offset++]) {
                '"', '\\', '/' -> escaped
                'b' -> '\b'
                'f' -> '\u000C'
                'n' -> '\n'
                'r' -> '\r'
                't' -> '\t'
                'u' -> {
                  if (offset + 4 > input.length) throw Rejected()
                  val hex = input.substring(offset, offset + 4)
                  if (hex.any { it !in "0123456789abcdefABCDEF" }) throw Rejected()
                  offset += 4
                  hex.toInt(16).toChar()
                }
                else -> throw Rejected()
              }
            )
          }
          char.code < 0x20 -> throw Rejected()
          else -> builder.append(char)
        }
      }
      // Reaching the end of input without a closing quote rejects the string.
      throw Rejected()
    }

    private fun literal(text: String, value: Any): Any {
      // "tru" fails here; "nulls" matches, and the leftover 's' is rejected by the caller.
      if (!input.regionMatches(offset, text, 0, text.length)) throw Rejected()
      offset += text.length
      return value
    }

    private fun expect(char: Char) {
      skipWhitespace()
      if (offset >= input.length || input[offset++] != char) throw Rejected()
    }

    private fun skipWhitespace() {
      while (offset < input.length && input[offset] in " \t\r\n") offset += 1
    }
  }
}

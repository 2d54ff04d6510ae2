package com.selsaza.psnext.util;

import com.selsaza.psnext.fieldengine.FieldListData;

/**
 * Tokenizes a String, but allows tokens to be surrounded by
 * double quotes (") tokens that contain double quotes must
 * have them escaped by a preceding backslash (\).  Single
 * quotes in a token are ignored.
 *
 */
public class QuoteTokenizer extends Tokenizer {

  /**
   * Constructs a QuoteTokenizer that tokenizes using the default
   * field list delimiter
   *
   */
  public QuoteTokenizer () {
    super();
    // Replaces whatever delimiter super() set with the field list delimiter.
    delimiter = FieldListData.DELIMITER;
  }

  /**
   * Constructs a QuoteTokenizer that tokenizes using the specified
   * delimiter.
   *
   * @param s Delimiter
   */
  public QuoteTokenizer(char s) {
    super(s);
  }

  /**
   * Constructs a QuoteTokenizer that tokenizes using the specified
   * delimiter on the specified String
   *
   * @param ch Delimiter
   * @param s String to tokenize
   */
  public QuoteTokenizer(char ch, String s) {
    super(ch, s);
  }

  /**
   * Return the next token.  Unescapes any quotes, and expects tokens
   * surrounding with quotes to be contained in a single column
   *
   *
   * @return The next token
   */
  @Override
  public Object next() {
    String token = "";
    int i = position;
    int len = source.length();

    // skip leading spaces
    for(; i < len && source.charAt(i) == ' '; i++) {
      // no-op
    }

    // A quote needs at least one character after it. A lone trailing quote is tokenized as plain
    // text.
    if(i + 1 < len && source.charAt(i) == '\"') {
      // if we see a quote, then find the corresponding close quote
      i++;
      position = source.indexOf('\"', i);

      // A quote preceded by a backslash is part of the token and the backslash is dropped.
      // Example: "a\"b",c yields a"b, then c.
      while(position != -1 && source.charAt(position - 1) == '\\') {
        token += source.substring(i, position - 1);

        // we saw an escaped quote, therefore we are moving on to the next starting
        // point.  the starting point is the position of the last found quote.  we
        // then want to look for the next unescaped quote, therefore we want to start
        // our search one past the last unescaped quote
        i = position;
        position = source.indexOf('\"', position + 1);
      }

      // if position is -1, then the whole string is part of this token
      if (position == -1) {
        // With no closing quote, the rest of the string is the token and position stays -1.
        return token + source.substring(i);

      // position + 1 because we need to move past the quote that was blocking us
      // from being able to tokenize
      } else {
        token += source.substring(i, position);

        // Any text between the closing quote and the next delimiter is discarded.
        position = source.indexOf(delimiter, position + 1);

        // If no delimiter follows, position stays -1.
        if(position != -1) position++;

        // we want to return because we know that we have finished extracting the
        // token the user is looking for.  if we kept looking, then we might get
        // something like "Hello" World as a single token, when really it is 2
        // tokens unless the delimiter is a space.  We want to return immediately
        // because we already found the entire token
        return token;
      }
    }

    // Unquoted tokens start after their leading spaces, as quoted ones do.
    position = source.indexOf(delimiter, i);
    if (position == -1)
      token = source.substring(i);
    else {
      token = source.substring(i, position);
      // will point to next char which should be first char of next token.
      position++;
    }

    return token;
  }

  /**
   * Surrounds the string with quotes, if it contains the delimiter  Escapes
   * any quotes that are contained in the string
   *
   * @param ch Delimiter
   * @param s String to quote, if necessary
   *
   * @return original string with quotes around it if necessary
   */
  public static String quote(char ch, String s){
    // Strings without the delimiter are returned unchanged, even if they contain quotes.
    if(s.indexOf(ch) != -1){
      StringBuffer buf = new StringBuffer(s.length()+2);
      buf.append('"').append(s);
      int i = s.indexOf('"');
      int offset = 1;

      while(i != -1) {
        // offset counts the opening quote plus every backslash already inserted. Each later quote
        // therefore shifts one further right in buf.
        buf.insert(i + offset, '\\');
        i = s.indexOf('"', i + 1);
        offset++;
      }

      buf.append('"');
      s = buf.toString();
    }
    return s;
  }
}

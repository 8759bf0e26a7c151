/*
 * Parses a prefix filter such as "(&(role=moderator)(affiliation>member))" into a tree of
 * Evaluator objects, then tests users against it. compile tries the and, or and basic forms in
 * that order. And/Or nodes recurse through ComplexEvaluator's constructor, and basic terms take
 * their evaluator from the caller's map. Each basic term's value is stored in the shared values
 * map under its own wrapper instance. And/Or nodes read their children's values from that map when
 * they are evaluated.
 */
package com.sun.im.provider;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterParser {

  /**
   * The patterns check the shape only; splitPoint cuts after the first balanced operand, so
   * "(&(role=moderator)(|(role=visitor)(affiliation>member)))" gives "(role=moderator)" and
   * "(|(role=visitor)(affiliation>member))".
   */
  static Pattern _andPattern = Pattern.compile("^\\(\\&(\\(.+\\))(\\(.*\\))\\)$");
  static Pattern _orPattern = Pattern.compile("^\\(\\|(\\(.+\\))(\\(.*\\))\\)$");
  /**
   * Group 1 holds the word key plus one operator character, such as "role=", and is the map key;
   * group 2 holds the word value, such as "moderator".
   */
  static Pattern _basicPattern = Pattern.compile("^\\((\\w+[=<>])(\\w+)\\)$");

  /**
   * Set once by the constructor; evaluate dereferences it.
   */
  private Evaluator compiled = null;
  /**
   * Keyed by evaluator instance; each occurrence of a key in one filter gets its own instance, so
   * each keeps its own value.
   */
  private HashMap values = new HashMap();

  /**
   * The root gets its own stored value as target. For a basic root that is its term value; for
   * And/Or it is null, and they look up their children's values instead.
   */
  public boolean evaluate(String eventObject, String user) {
    return compiled.evaluate((String) this.values.get(compiled), eventObject, user);
  }

  public FilterParser(String filterStr, Map map) throws Exception {
    this.compiled = this.compile(filterStr, map);
  }

  /**
   * A basic term whose key is absent from map throws, as does any string that matches none of the
   * three patterns.
   */
  private Evaluator compile(String filterStr, Map map) throws Exception {
    Matcher andMatcher, orMatcher, basicMatcher;
    if ((andMatcher = _andPattern.matcher(filterStr)).matches()) {
      int split = splitPoint(andMatcher);
      // Index 2 skips "(&" and length()-1 drops the outer ")". For "(&(a=b)(c=d))" the split is 7,
      // giving "(a=b)" and "(c=d)".
      return new AndEvaluator(filterStr.substring(2, split), filterStr.substring(split, filterStr.length() - 1), map);
    } else if ((orMatcher = _orPattern.matcher(filterStr)).matches()) {
      int split = splitPoint(orMatcher);
      return new OrEvaluator(filterStr.substring(2, split), filterStr.substring(split, filterStr.length() - 1), map);
    } else if ((basicMatcher = _basicPattern.matcher(filterStr)).matches()) {
      Evaluator eval;
      if ((eval = (Evaluator) map.get(basicMatcher.group(1))) != null) {
        final Evaluator shared = eval;
        // A fresh wrapper for each term gives each occurrence its own key in values, even when two
        // terms share one map evaluator.
        eval = new Evaluator() {
          public boolean evaluate(String target, String eventOject, String user) {
            return shared.evaluate(target, eventOject, user);
          }
        };
        this.values.put(eval, basicMatcher.group(2));
        return eval;
      } else {
        throw new Exception("Missing Evaluator for :" + basicMatcher.group(1));
      }
    } else {
      throw new Exception("Invalid Filter " + filterStr);
    }
  }

  private static int splitPoint(Matcher m) {
    String s = m.group();
    int depth = 0;
    // Counts nesting depth from just after the operator. The ")" that brings depth back to zero
    // closes the first operand, and the index after it is returned.
    for (int i = 2; i < s.length() - 1; i++) {
      char c = s.charAt(i);
      if (c == '(') {
        depth++;
      } else if (c == ')' && --depth == 0) {
        return i + 1;
      }
    }
    // Used when no operand closes before the final character; falls back to where the regex placed
    // the second operand.
    return m.start(2);
  }

  public static void main(String[] args) {
    HashMap map = new HashMap();
    map.put("affiliation>", new FilterParser.Evaluator() {
      public boolean evaluate(String value, String one, String other) {
        if (value.equals("outcast")) {
          return ((other.indexOf("j") >= 0) || (other.indexOf("b") >= 0));
        } else if (value.equals("member")) {
          return ((other.indexOf("b") >= 0));
        } else {
          return true;
        }
      }
    });
    map.put("role=", new FilterParser.Evaluator() {
      public boolean evaluate(String value, String one, String other) {
        if (value.equals("moderator")) {
          return ((other.indexOf("j") >= 0) && (other.indexOf("b") >= 0));
        } else if (value.equals("participant")) {
          return ((other.indexOf("b") >= 0));
        } else {
          return true;
        }
      }
    });
    try {
      // With the filter "(role=moderator)", jambo contains both "j" and "b" and prints true; hello
      // and bongiorno lack a "j" and print false.
      FilterParser parser = new FilterParser(args[0], map);
      System.out.print("evaluating jambo@muc.example.com ...    ");
      System.out.println(parser.evaluate(null, "jambo@muc.example.com"));
      System.out.print("evaluating hello@muc.example.com ...    ");
      System.out.println(parser.evaluate(null, "hello@muc.example.com"));
      System.out.print("evaluating bongiorno@muc.example.com ...    ");
      System.out.println(parser.evaluate(null, "bongiorno@muc.example.com"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public interface Evaluator {

    /**
     * target is the value written in the filter term; user is the id being tested.
     */
    public boolean evaluate(String target, String eventOject, String user);
  }

  class ComplexEvaluator implements Evaluator {

    Evaluator[] evaluator = new Evaluator[2];

    /**
     * These calls run the enclosing parser's compile, so the operands' values land in its values
     * map.
     */
    ComplexEvaluator(String left, String right, Map map) throws Exception {
      this.evaluator[0] = compile(left, map);
      this.evaluator[1] = compile(right, map);
    }

    /**
     * The subclasses override this to combine the two operands.
     */
    public boolean evaluate(String target, String eventOject, String user) {
      return false;
    }
  }

  class AndEvaluator extends ComplexEvaluator implements Evaluator {

    AndEvaluator(String left, String right, Map map) throws Exception {
      super(left, right, map);
    }

    /**
     * Each child receives its own value from values; && skips the right operand when the left is
     * false.
     */
    public boolean evaluate(String target, String eventOject, String user) {
      return this.evaluator[0].evaluate((String) values.get(this.evaluator[0]), eventOject, user) &&
              this.evaluator[1].evaluate((String) values.get(this.evaluator[1]), eventOject, user);
    }
  }

  class OrEvaluator extends ComplexEvaluator implements Evaluator {

    OrEvaluator(String left, String right, Map map) throws Exception {
      super(left, right, map);
    }

    /**
     * The right operand runs only when the left one returns false.
     */
    public boolean evaluate(String target, String eventOject, String user) {
      return this.evaluator[0].evaluate((String) values.get(this.evaluator[0]), eventOject, user) ||
              this.evaluator[1].evaluate((String) values.get(this.evaluator[1]), eventOject, user);
    }
  }
}

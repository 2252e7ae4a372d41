/*
 * Registers and as the default operator plus or, so a search string splits into an and list and an
 * or list that callers read through the two getters.
 */
package net.obtaria.torque;

import java.io.IOException;

import org.apache.torque.util.UniqueList;

public class SearchQuery extends BaseQuery {

  static {
    setOperator(AND_OP, true); //el and paa usar por defecto
    setOperator(OR_OP);
    // Must follow both setOperator calls, since the patterns are built only from the operators
    // registered so far.
    staticInit();
  }

  public SearchQuery() {
    super();
  }

  public SearchQuery(String query) {
    super(query);
  }

  public UniqueList getOrUniqueList() {
    return ((UniqueList) lists.get(OR_OP));
  }

  public UniqueList getAndUniqueList() {
    return ((UniqueList) lists.get(AND_OP));
  }

  /**
   * Prints the parse of a single condition, two mixed and/or strings, an empty string (every list
   * left empty) and a string whose value contains a dot.
   */
  public static void main(String[] args) throws IOException {
    String chain = "proceso_detalles_vendimia_contenedor:1";
    SearchQuery sq = new SearchQuery();
    sq.setSearchQuery(chain);
    System.out.println(sq.toString());

    sq = new SearchQuery();
    sq.setSearchQuery("A:1.or.B:-1.and.C:1.and.D:1");
    System.out.println(sq.toString());

    sq = new SearchQuery();
    sq.setSearchQuery("E:1.and.F:-1.and.G:1.and.H:1");
    System.out.println(sq.toString());

    sq = new SearchQuery();
    sq.setSearchQuery("");
    System.out.println(sq.toString());

    sq = new SearchQuery();
    sq.setSearchQuery("E:1.0.or.F:-1.or.G:1.and.H:1");
    System.out.println(sq.toString());
  }
}

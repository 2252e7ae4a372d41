/*
 * Turns a search query string into a Torque Criteria. Offset and limit are set first, only when
 * given. The string is then parsed into an OR list and an AND list of single conditions. Each
 * condition's field, value and condition are passed to the subclass's hooks, which add them to the
 * same Criteria, and addJoins runs last. campoToLowerCase turns a dotted field name into a
 * lower-case column key.
 */
package net.obtaria.torque.manager;

import java.util.logging.Logger;

import net.obtaria.tools.ajax.AjaxUtils;
import net.obtaria.torque.BaseQuery;
import net.obtaria.torque.SearchQuery;

import org.apache.torque.util.Criteria;
import org.apache.torque.util.UniqueList;

//==============================================================================

public abstract class BaseManager {

  //----------------------------------------------------------------------------
  // Declaracion de variables

  /** Logger */
  private static Logger logger = Logger.getLogger("net.obtaria.torque.manager.BaseManager");

  //----------------------------------------------------------------------------
  //
  //	 M e t h o d s
  //
  //----------------------------------------------------------------------------

  protected static Criteria buildSearchCriteria(AjaxUtils.DinamicGridBean dg
                                                , BaseManager bm) {
    logger.finest( "ANTES DE llamar a buildSearchCriteria query:---------------> " + dg.getQuery() );
    logger.finest( "ANTES DE llamar a buildSearchCriteria query:---------------> " + dg.getOffset() );
    logger.finest( "ANTES DE llamar a buildSearchCriteria query:---------------> " + dg.getLimit() );
    // The grid's query, offset and limit are passed on unchanged, so a grid offset or limit of -1
    // means none.
    return buildSearchCriteria(dg.getQuery(), dg.getOffset(), dg.getLimit(), bm);
  }

  protected static Criteria buildSearchCriteria(String queryUnparsed, BaseManager bm) {
    // Passing -1 for both leaves the Criteria without offset or limit, so the search is not paged.
    return buildSearchCriteria(queryUnparsed, -1, -1, bm);
  }

  /**
   * Metodo para parsear una query de busqueda y personalizarla
   */
  protected static Criteria buildSearchCriteria(String queryUnparsed
                                                , int offset
                                                , int limit
                                                , BaseManager bm) {
    logger.finest("serachBuildCriteria antes de construir los elementos-------------> ");
    Criteria result = new Criteria();
    // -1 marks a value as not set, and any other value, 0 included, is applied to the Criteria.
    if( offset != -1 ) {
      result.setOffset(offset);
    }
    if( limit != -1 ) {
      result.setLimit(limit);
    }
    logger.finest("serachBuildCriteria antes de construir serachQueryParse-------------> ");
    // CONSTRUIMOS LA QUERY
    SearchQuery serachQueryParse = new SearchQuery(queryUnparsed);
    logger.finest("serachBuildCriteria antes de construir serachQueryParse-------------> ");
    // QUERYS POR DEFECTO
    UniqueList ors = serachQueryParse.getOrUniqueList();
    // Both lists come from the same parse of queryUnparsed, and an empty list just skips its loop.
    UniqueList ands = serachQueryParse.getAndUniqueList();
    // RECORREMOS LOS OR's
    for(int i = 0; i < ors.size(); i++) {
      // Each element of the list must be a BaseQuery.SingleQuery, or this cast throws
      // ClassCastException.
      BaseQuery.SingleQuery or = (BaseQuery.SingleQuery)ors.get(i);
      logger.finest("serachBuildCriteria ORs campo-------------> " + or.getCampo());
      logger.finest("serachBuildCriteria ORs valor-------------> " + or.getValor());
      logger.finest("serachBuildCriteria ORs condicion-------------> " + or.getCondicion());
      // All OR conditions reach the subclass before any AND, each list in its own order, and the
      // subclass decides how they combine in result.
      bm.addOrSearchCriteria(result, or.getCampo(), or.getValor(), or.getCondicion());
    }
    // RECORREMOS LOS AND's
    for(int i = 0; i < ands.size(); i++) {
      BaseQuery.SingleQuery and = (BaseQuery.SingleQuery)ands.get(i);
      logger.finest("serachBuildCriteria ANDs campo-------------> " + and.getCampo());
      logger.finest("serachBuildCriteria ANDs valor-------------> " + and.getValor());
      logger.finest("serachBuildCriteria ANDs condicion-------------> " + and.getCondicion());
      bm.addAndSearchCriteria(result, and.getCampo(), and.getValor(), and.getCondicion());
    }
    // Joins are added after every condition, so the subclass sees the Criteria with all conditions
    // already in it.
    bm.addJoins(result);
    logger.finest("SQL de serachBuildCriteria-------------> " + result.toString());
    return result;
  }

  /** Metodo para anadir una coincidencia OR */
  protected abstract void addOrSearchCriteria(Criteria result, String campo, String valor, String condicion);

  /** Metodo para anadir una coincidencia AND */
  protected abstract void addAndSearchCriteria(Criteria result, String campo, String valor, String condicion);

  /** Los join que deban realizarse */
  protected abstract void addJoins(Criteria result);

  /** Metodo que ajusta el campo que le viene correctamente para
      realizar operaciones con este */
  protected final static String campoToLowerCase(String campoPropiedad) {
    logger.finest("campo de entrada: " + campoPropiedad);
    logger.finest("campo de salida: " + campoPropiedad.substring(0, campoPropiedad.lastIndexOf(".")).toLowerCase() + "_" +
        campoPropiedad.substring(campoPropiedad.lastIndexOf(".") + 1, campoPropiedad.length()).toLowerCase());
    // Splits at the last dot and joins the two parts, both lower-cased, with an underscore. For
    // example, "Cliente.Nombre" gives "cliente_nombre" and "a.B.C" gives "a.b_c". The input must
    // contain a dot, or substring(0, -1) throws StringIndexOutOfBoundsException.
    return new StringBuffer().append(campoPropiedad.substring(0, campoPropiedad.lastIndexOf(".")).toLowerCase())
      .append("_").append(campoPropiedad.substring(campoPropiedad.lastIndexOf(".") + 1, campoPropiedad.length()).toLowerCase())
      .toString();
  }

}//_________________________________________________________________________

package net.obtaria.tools.ajax;

public class AjaxUtils {

  /**
   * Datos de una peticion de un grid: la query de busqueda, el offset y el limite.
   * Un offset o limite que no se da vale -1, y no se pone en el criteria.
   */
  public static class DinamicGridBean {

    private String query = null;
    private int offset = -1;
    private int limit = -1;

    public void setQuery(String query) {
      this.query = query;
    }

    public String getQuery() {
      return query;
    }

    public void setOffset(int offset) {
      this.offset = offset;
    }

    public int getOffset() {
      return offset;
    }

    public void setLimit(int limit) {
      this.limit = limit;
    }

    public int getLimit() {
      return limit;
    }
  }
}

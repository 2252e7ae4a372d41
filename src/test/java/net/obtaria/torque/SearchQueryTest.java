/*
 * Tests the search-string parser and the order helper. Each parser test builds a SearchQuery from
 * a string and compares its AND and OR condition lists, flattened to field, condition and value,
 * and the text of its toString. The last test checks which order columns a Criteria gets from
 * column:direction strings.
 */
package net.obtaria.torque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.torque.util.Criteria;
import org.apache.torque.util.UniqueList;
import org.junit.Test;

public class SearchQueryTest {

  /** Cada condicion de la lista como campo, condicion y valor */
  private static List condiciones(UniqueList lista) {
    List result = new ArrayList();
    for (int i = 0; i < lista.size(); i++) {
      BaseQuery.SingleQuery q = (BaseQuery.SingleQuery) lista.get(i);
      // Joining the three parts gives strings such as nombre:ana, so a whole list can be compared
      // in one assertion.
      result.add(q.getCampo() + q.getCondicion() + q.getValor());
    }
    return result;
  }

  @Test
  public void parteLaBusquedaEnAndYOr() {
    SearchQuery sq = new SearchQuery("nombre:ana.and.id=3.or.alta>2024");
    assertEquals(List.of("nombre:ana", "id=3"), condiciones(sq.getAndUniqueList()));
    assertEquals(List.of("alta>2024"), condiciones(sq.getOrUniqueList()));
    assertTrue(sq.toString().contains("and--> \nnombre:ana\nid:3\n<--and\n"));
    assertTrue(sq.toString().contains("or--> \nalta:2024\n<--or\n"));
  }

  @Test
  public void laPrimeraCondicionVaConElPrimerOperador() {
    // The first condition has no operator before it, so it goes to the list of the operator after
    // it: a<1 joins b:2 in the OR list.
    SearchQuery sq = new SearchQuery("a<1.or.b:2.and.c=3");
    assertEquals(List.of("a<1", "b:2"), condiciones(sq.getOrUniqueList()));
    assertEquals(List.of("c=3"), condiciones(sq.getAndUniqueList()));
  }

  @Test
  public void unTerminoSinOperadorBuscaEnAll() {
    SearchQuery sq = new SearchQuery("ana");
    // A bare term with no field becomes a : condition on the field all.
    assertEquals(List.of("all:ana"), condiciones(sq.getAndUniqueList()));
    assertTrue(sq.getOrUniqueList().isEmpty());
  }

  @Test
  public void unaBusquedaVaciaDejaLasListasVacias() {
    SearchQuery sq = new SearchQuery("");
    assertTrue(sq.getAndUniqueList().isEmpty());
    assertTrue(sq.getOrUniqueList().isEmpty());
  }

  @Test
  public void elMainImprimeSusBusquedas() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream salida = new ByteArrayOutputStream();
    System.setOut(new PrintStream(salida, true));
    try {
      SearchQuery.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertTrue(salida.toString().contains("and--> \nproceso_detalles_vendimia_contenedor:1\n<--and"));
    // Each list prints between its own markers, and here the OR block comes before the AND block.
    assertTrue(salida.toString().contains("or--> \nA:1\nB:-1\n<--or\nand--> \nC:1\nD:1\n<--and"));
  }

  @Test
  public void ordenaPorLaQueryDeOrden() {
    Criteria c = new Criteria();
    TorqueUtils.addOrderBy(c, "tabla.a:1");
    TorqueUtils.addOrderBy(c, "tabla.b:-1");
    // The direction 2 adds no column and addDescendingOrder adds a DESC one, so the expected list
    // keeps the call order without tabla.c.
    TorqueUtils.addOrderBy(c, "tabla.c:2");
    TorqueUtils.addDescendingOrder(c, "tabla.d");
    assertEquals(List.of("tabla.a ASC", "tabla.b DESC", "tabla.d DESC"), c.getOrderByColumns());
  }
}

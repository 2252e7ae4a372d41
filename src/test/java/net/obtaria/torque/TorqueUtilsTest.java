/*
 * Tests the TorqueUtils criteria helpers against the cliente table, which is refilled to twelve
 * rows before each test. Each criteria built with the helpers runs through ClienteGroupBean and
 * comes back as the sorted list of ids it selects. Other tests copy and merge criteria without
 * running them, and start and stop Torque through the example's main.
 */
package net.obtaria.torque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.obtaria.example.Cliente;
import net.obtaria.example.ClienteGroupBean;
import net.obtaria.example.Ejemplo;

import org.apache.torque.Torque;
import org.apache.torque.TorqueException;
import org.apache.torque.util.Criteria;
import org.apache.torque.util.Criteria.Criterion;
import org.junit.Before;
import org.junit.Test;

public class TorqueUtilsTest {

  private static final String ID = "cliente.cliente_id";
  private static final String NOMBRE = "cliente.cliente_nombre";
  private static final String ALTA = "cliente.cliente_alta";

  @Before
  public void preparar() throws Exception {
    // Torque stays started between tests, so only the first test creates the table; the rows are
    // reloaded every time because other tests insert and delete.
    if (!Torque.isInit()) {
      Ejemplo.preparar();
    }
    Ejemplo.cargar(12);
  }

  /** Ids de los clientes que selecciona el criteria, en orden */
  private static List ids(Criteria c) throws TorqueException {
    // Sorting by id makes the result comparable with a fixed list whatever order the database
    // returns.
    TorqueUtils.addAscendingOrder(c, ID);
    ClienteGroupBean clientes = new ClienteGroupBean();
    clientes.setElementos(c, false);
    List result = new ArrayList();
    for (int i = 0; i < clientes.size(); i++) {
      result.add(((Cliente) clientes.get(i)).getClienteId());
    }
    return result;
  }

  @Test
  public void condicionesAnd() throws TorqueException {
    Criteria c = new Criteria();
    TorqueUtils.addEqualCriteria(c, NOMBRE, "Ana");
    assertEquals(List.of(1, 6, 11), ids(c));
    c = new Criteria();
    // Like ignores case and matches inside the name, so AR finds Carmen, ids 3 and 8; with false
    // the same text finds no row.
    TorqueUtils.addLikeCriteria(c, NOMBRE, "AR");
    assertEquals(List.of(3, 8), ids(c));
    c = new Criteria();
    TorqueUtils.addLikeCriteria(c, NOMBRE, "AR", false);
    assertEquals(List.of(), ids(c));
    c = new Criteria();
    // David has ids 4 and 9, and only 4 is above 2 and below 9, so the upper bound excludes 9
    // itself.
    TorqueUtils.addAndEqualCriteria(c, NOMBRE, "david");
    TorqueUtils.addAndGreaterCriteria(c, ID, "2");
    TorqueUtils.addAndLessCriteria(c, ID, "9");
    assertEquals(List.of(4), ids(c));
  }

  @Test
  public void unValorVacioNoAnadeNada() {
    Criteria c = new Criteria();
    TorqueUtils.addLikeCriteria(c, NOMBRE, "");
    TorqueUtils.addAndEqualCriteria(c, NOMBRE, "");
    TorqueUtils.addAndLessCriteria(c, ID, "");
    TorqueUtils.addAndGreaterCriteria(c, ID, null);
    // Blank and null values are skipped, so an empty search field adds no condition.
    assertTrue(c.isEmpty());
  }

  @Test
  public void condicionesOrEncadenadas() throws TorqueException {
    Criterion o = TorqueUtils.addOrLikeCriteria(null, NOMBRE, "BEN", true);
    // Later calls ignore the return value, so each OR helper extends the chain it receives: BEN
    // gives 2, 7, 12, id 3 gives 3, below 2 gives 1, and the blank value is skipped.
    assertEquals(o, TorqueUtils.addOrEqualCriteria(o, ID, "3", true));
    TorqueUtils.addOrLessCriteria(o, ID, "2", true);
    TorqueUtils.addOrGreaterCriteria(o, ID, "", true);
    Criteria c = new Criteria();
    c.add(o);
    assertEquals(List.of(1, 2, 3, 7, 12), ids(c));
  }

  @Test
  public void rangoDeFechas() throws TorqueException {
    Criteria c = new Criteria();
    // A null or blank bound stays open, and given bounds are inclusive: each id is dated id - 1
    // days after the first, so the tenth day onward gives 10 to 12 and third to fifth gives 3, 4,
    // 5.
    TorqueUtils.addDateCriteria(c, ALTA, "2024-01-10", null);
    assertEquals(List.of(10, 11, 12), ids(c));
    c = new Criteria();
    TorqueUtils.addDateCriteria(c, ALTA, "", "2024-01-02");
    assertEquals(List.of(1, 2), ids(c));
    c = new Criteria();
    TorqueUtils.addDateCriteria(c, ALTA, "2024-01-03", "2024-01-05");
    assertEquals(List.of(3, 4, 5), ids(c));
  }

  @Test
  public void copiaYMezclaLosCriteria() {
    Criteria c = new Criteria();
    c.addJoin("a.x", "b.x");
    TorqueUtils.addEqualCriteria(c, "a.y", "1");
    c.setDistinct();
    TorqueUtils.addAscendingOrder(c, "a.y");
    TorqueUtils.addDescendingOrder(c, "a.z");
    Criteria copia = TorqueUtils.fashionClone(c);
    assertEquals(List.of("a.x"), copia.getJoinL());
    assertEquals(List.of("b.x"), copia.getJoinR());
    assertEquals(c.getCriterion("a.y"), copia.getCriterion("a.y"));
    assertEquals(c.getSelectModifiers(), copia.getSelectModifiers());
    assertEquals(List.of("a.y ASC", "a.z DESC"), copia.getOrderByColumns());
    // Passing false makes fashionClone leave the order columns out of the copy.
    assertTrue(TorqueUtils.fashionClone(c, false).getOrderByColumns().isEmpty());

    Criteria tronco = new Criteria();
    TorqueUtils.addEqualCriteria(tronco, "a.w", "2");
    // mergeCriterias adds the second criteria's conditions to the first, so tronco keeps its own
    // and gains c's.
    TorqueUtils.mergeCriterias(tronco, c);
    assertNotNull(tronco.getCriterion("a.w"));
    assertNotNull(tronco.getCriterion("a.y"));
  }

  @Test
  public void arrancaYParaElTorque() throws Exception {
    // el ejemplo arranca el torque con startTorque y lo para con stopTorque
    TorqueUtils.stopTorque();
    PrintStream out = System.out;
    ByteArrayOutputStream salida = new ByteArrayOutputStream();
    System.setOut(new PrintStream(salida, true));
    try {
      Ejemplo.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertTrue(salida.toString().contains("total: 10\n"));
    assertTrue(salida.toString().contains("borrado el cliente 100, clientes: 12\n"));
    assertFalse(Torque.isInit());
    // un arranque que falla se registra y no se lanza
    TorqueUtils.startTorque(new ByteArrayInputStream(
            "torque.dsfactory.ejemplo.factory = no.existe.Factoria\n".getBytes()));
    // Torque stays uninitialised after this, so the next test's setup starts it again through
    // Ejemplo.preparar.
    assertFalse(Torque.isInit());
  }
}

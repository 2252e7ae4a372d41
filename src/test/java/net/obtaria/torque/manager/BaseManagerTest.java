/*
 * Tests BaseManager's search building through ClienteManager's hooks. A search string with
 * optional offset and limit becomes a Criteria, which the tests count against twelve loaded rows;
 * a final test covers campoToLowerCase.
 */
package net.obtaria.torque.manager;

import static org.junit.Assert.assertEquals;

import java.util.List;

import net.obtaria.example.ClienteGroupBean;
import net.obtaria.example.ClienteManager;
import net.obtaria.example.Ejemplo;
import net.obtaria.tools.ajax.AjaxUtils;

import org.apache.torque.Torque;
import org.apache.torque.TorqueException;
import org.apache.torque.util.Criteria;
import org.junit.BeforeClass;
import org.junit.Test;

public class BaseManagerTest {

  @BeforeClass
  public static void preparar() throws Exception {
    if (!Torque.isInit()) {
      Ejemplo.preparar();
    }
    Ejemplo.cargar(12);
  }

  private static int total(Criteria c) throws TorqueException {
    ClienteGroupBean clientes = new ClienteGroupBean();
    clientes.setElementos(c, false);
    return clientes.getTotalSize();
  }

  @Test
  public void buscaConLosHooksDelManager() throws TorqueException {
    AjaxUtils.DinamicGridBean dg = new AjaxUtils.DinamicGridBean();
    dg.setQuery("nombre:ana.or.id>10.and.id<12");
    dg.setOffset(5);
    dg.setLimit(3);
    Criteria c = new ClienteManager().buscar(dg);
    // The grid bean's offset and limit go straight to the criteria; they are cleared afterwards so
    // the count covers every match.
    assertEquals(5, c.getOffset());
    assertEquals(3, c.getLimit());
    c.setOffset(0);
    c.setLimit(-1);
    // (nombre like ana or id > 10) and id < 12: los clientes 1, 6 y 11
    assertEquals(3, total(c));
    // all searches only the name column: Benito, Carmen and Elena contain e, and below id 10 that
    // leaves 2, 3, 5, 7 and 8.
    assertEquals(5, total(BaseManager.buildSearchCriteria("all:E.and.id<10", new ClienteManager())));
  }

  @Test
  public void sinOffsetNiLimitQuedanLosDelCriteria() throws TorqueException {
    Criteria c = BaseManager.buildSearchCriteria("id=1", -1, -1, new ClienteManager() {
      protected void addJoins(Criteria result) {
        result.addJoin("cliente.cliente_id", "cliente.cliente_id");
      }
    });
    // An offset and limit of -1 leave the criteria's own defaults in place.
    assertEquals(new Criteria().getOffset(), c.getOffset());
    assertEquals(new Criteria().getLimit(), c.getLimit());
    assertEquals(List.of("cliente.cliente_id"), c.getJoinL());
    // The self-join on the id keeps one row per client, so id=1 still counts 1.
    assertEquals(1, total(c));
  }

  @Test
  public void campoToLowerCaseParteEnElUltimoPunto() {
    assertEquals("tabla_campo", BaseManager.campoToLowerCase("Tabla.Campo"));
    // Only the last dot becomes an underscore, and the whole name is lowered: a.B.C gives a.b_c.
    assertEquals("a.b_c", BaseManager.campoToLowerCase("a.B.C"));
  }
}

package net.obtaria.example;

import java.util.Enumeration;

import net.obtaria.tools.ajax.AjaxUtils;
import net.obtaria.torque.BaseQuery;
import net.obtaria.torque.TorqueUtils;
import net.obtaria.torque.manager.BaseManager;

import org.apache.torque.util.Criteria;
import org.apache.torque.util.Criteria.Criterion;

/** Manager de la tabla cliente: los campos de la busqueda son nombre, id y alta */
public class ClienteManager extends BaseManager {

  /** Columnas de texto en las que busca el campo all */
  private static final String[] TEXTO = {"nombre"};

  public Criteria buscar(AjaxUtils.DinamicGridBean dg) {
    return buildSearchCriteria(dg, this);
  }

  /** "nombre" da la columna "cliente.cliente_nombre" */
  private static String columna(String campo) {
    return "cliente." + campoToLowerCase("cliente." + campo);
  }

  /** El campo all: cadena de OR con un like por cada columna de texto */
  private static Criterion todos(Criterion cadena, String valor) {
    for (int i = 0; i < TEXTO.length; i++) {
      cadena = TorqueUtils.addOrLikeCriteria(cadena, columna(TEXTO[i]), valor, true);
    }
    return cadena;
  }

  protected void addOrSearchCriteria(Criteria result, String campo, String valor, String condicion) {
    // los OR se anaden antes que los AND: el primer criterion del criteria es la cadena de OR
    Enumeration e = result.elements();
    Criterion cadena = e.hasMoreElements() ? (Criterion) e.nextElement() : null;
    Criterion criterion = null;
    if ("all".equals(campo)) {
      criterion = todos(cadena, valor);
    } else if (BaseQuery.SingleQuery.LIKE_CONDITION.equals(condicion)) {
      criterion = TorqueUtils.addOrLikeCriteria(cadena, columna(campo), valor, true);
    } else if (BaseQuery.SingleQuery.EQUAL_CONDITION.equals(condicion)) {
      criterion = TorqueUtils.addOrEqualCriteria(cadena, columna(campo), valor, true);
    } else if (BaseQuery.SingleQuery.LESS_CONDITION.equals(condicion)) {
      criterion = TorqueUtils.addOrLessCriteria(cadena, columna(campo), valor, true);
    } else {
      criterion = TorqueUtils.addOrGreaterCriteria(cadena, columna(campo), valor, true);
    }
    if (cadena == null && criterion != null) {
      result.add(criterion);
    }
  }

  protected void addAndSearchCriteria(Criteria result, String campo, String valor, String condicion) {
    if ("all".equals(campo)) {
      Criterion criterion = todos(null, valor);
      if (criterion != null) {
        result.and(criterion);
      }
    } else if (BaseQuery.SingleQuery.LIKE_CONDITION.equals(condicion)) {
      TorqueUtils.addLikeCriteria(result, columna(campo), valor);
    } else if (BaseQuery.SingleQuery.EQUAL_CONDITION.equals(condicion)) {
      TorqueUtils.addAndEqualCriteria(result, columna(campo), valor);
    } else if (BaseQuery.SingleQuery.LESS_CONDITION.equals(condicion)) {
      TorqueUtils.addAndLessCriteria(result, columna(campo), valor);
    } else {
      TorqueUtils.addAndGreaterCriteria(result, columna(campo), valor);
    }
  }

  /** Con una sola tabla no hay joins */
  protected void addJoins(Criteria result) {
  }
}

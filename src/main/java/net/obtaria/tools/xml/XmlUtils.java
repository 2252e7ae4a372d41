package net.obtaria.tools.xml;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class XmlUtils {

  private static Logger logger = Logger.getLogger("net.obtaria.tools.xml.XmlUtils");

  /** Agrega al xml la etiqueta con su contenido tal cual */
  public static void appendTag(StringBuffer xml, String tag, String contenido) {
    xml.append("<").append(tag).append(">").append(contenido).append("</").append(tag).append(">");
  }

  /**
   * Una etiqueta por cada metodo publico sin argumentos del bean que empiece por el prefijo,
   * con el nombre del metodo sin "get" y el valor que devuelve
   */
  public static StringBuffer buildXmlFromBean(Object bean, String prefijo) {
    StringBuffer xml = new StringBuffer();
    Method[] metodos = bean.getClass().getMethods();
    for (int i = 0; i < metodos.length; i++) {
      String nombre = metodos[i].getName();
      if (nombre.startsWith(prefijo) && metodos[i].getParameterTypes().length == 0) {
        appendTag(xml, nombre.substring(3), valor(bean, nombre, false));
      }
    }
    return xml;
  }

  /**
   * Una etiqueta por elemento de la lista (la etiqueta dada o el nombre simple de su clase) con,
   * para cada campo, la etiqueta de su mascara y el valor de su getter; en CDATA si se pide
   */
  public static StringBuffer buildXmlFromList(StringBuffer xml, List lista, String[] campos, String[] mascara,
          boolean cdata, String etiqueta) {
    Iterator iterator = lista.iterator();
    while (iterator.hasNext()) {
      Object elemento = iterator.next();
      StringBuffer nodo = new StringBuffer();
      for (int i = 0; i < campos.length; i++) {
        appendTag(nodo, mascara[i], valor(elemento, "get" + campos[i], cdata));
      }
      appendTag(xml, etiqueta != null ? etiqueta : elemento.getClass().getSimpleName(), nodo.toString());
    }
    return xml;
  }

  /** Cabecera XML con la codificacion dada y el xml dentro del elemento result */
  public static StringBuffer wrapXmlRequest(StringBuffer xml, String encoding) {
    return new StringBuffer().append("<?xml version='1.0' encoding='").append(encoding).append("'?>")
      .append("<result>").append(xml).append("</result>");
  }

  /** Valor del getter como texto para el XML: vacio si es nulo o si falla la reflexion */
  private static String valor(Object bean, String metodo, boolean cdata) {
    try {
      Object valor = bean.getClass().getMethod(metodo).invoke(bean);
      if (valor == null) {
        return "";
      }
      if (cdata) {
        return "<![CDATA[" + valor + "]]>";
      }
      return valor.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    } catch (Exception e) {
      logger.severe("error al leer " + metodo + ": " + e.getMessage());
      return "";
    }
  }
}

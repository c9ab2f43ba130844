/*
 * Lists the screens the app can move between.
 */
package com.elrovik.micontabilidad

enum class Pantalla { BIENVENIDA, INICIO, MOVIMIENTOS, NUEVO, REPORTES, MAS, PLAN }

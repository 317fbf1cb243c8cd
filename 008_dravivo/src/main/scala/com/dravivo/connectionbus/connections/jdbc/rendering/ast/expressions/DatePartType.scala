package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

// This represents a specific datepart.
abstract class DatePartType

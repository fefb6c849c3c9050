package com.example.estoolss;

/**
 * Filled by UserHelper.loadGlobal; MainActivity only creates it as a local.
 */
class Global
{
	int verFlag,runFlag,otherFlag;
	String remarkString;
}

/*
 * Declares ContractOrganizer, an empty class with no fields or methods.
 */
package com.selsaza.psnext.resourcemgr;

public class ContractOrganizer
{
}

/*
 * Declares no members, so implementing it only marks a type.
 */
package com.selsaza.psnext.framework;

public interface IssueCountsProvider
{
}

/*
 * Plain holder of a card number, an int id that defaults to 0, and a further string no, each with
 * a getter and setter.
 */
package com.miritro.member.model;

public class ScretNO {
 private String cardNO;
 private int  id;
 public String getCardNO() {
  return cardNO;
 }
 public int getId() {
  return id;
 }
 public void setId(int id) {
  this.id = id;
 }
 public void setCardNO(String cardNO) {
  this.cardNO = cardNO;
 }
 private String no;
 public String getNo() {
  return no;
 }
 public void setNo(String no) {
  this.no = no;
 }
}

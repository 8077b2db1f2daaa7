/*
 * Service that owns one MagicTransactionManager and exposes it, along with its count of created
 * but unfinished transactions, to other components such as TxInterceptor.
 */
package com.gd.magic.transaction;

import com.gd.magic.Service;

import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

/**
 * 事务服务，提供MagicTransactionManager
 *
 */
public class TxService implements Service {

   static Logger logger = Logger.getLogger(TxService.class);

   MagicTransactionManager transactionManager = new MagicTransactionManager();

   public TransactionManager getTransactionManager(){
	   return transactionManager;
   }
   
   public long getTransactions(){
	   return transactionManager.getTransactions();
   }

}
